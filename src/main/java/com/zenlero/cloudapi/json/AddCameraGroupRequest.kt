package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Класс запроса на создание группы камер
 */
data class AddCameraGroupRequest (
    // идентификатор группы в которой будет располагаться группа
    @SerializedName("root_cameras_group_id")
    val root_cameras_group_id: Long,

    // наименование группы камер
    @SerializedName("cameras_group_name")
    val cameras_group_name: String
    ){
    /**
     * Gson JSON under serialized names, e.g.
     * {"root_cameras_group_id":1,"cameras_group_name":"Hall"}.
     */
    override fun toString(): String {
        val gson = Gson()
        val toJson: String = gson.toJson(this)
        return toJson
    }

}
