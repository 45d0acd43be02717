package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Класс ответа добавления пресета с расписанием видеозаписи
 */
class AddRecordingSchedulerPresetResponse: ErrorResponse() {
    // идентификатор созданого пресета
    @SerializedName("preset_id")
    @Expose
    var preset_id: Long = 0
        /**
         * Gson writes the field directly despite private set; stays 0 when preset_id is absent.
         */
        private set
}
