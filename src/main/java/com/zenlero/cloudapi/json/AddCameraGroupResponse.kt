package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Класс ответа на создание группы камер
 */
class AddCameraGroupResponse: ErrorResponse() {
    // идентификатор группы камер
    @SerializedName("cameras_group_id")
    @Expose
    var cameras_group_id: Long = 0
        /**
         * Gson writes the field directly; stays 0 when cameras_group_id is absent.
         */
        private set
}
