package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Класс запроса расшаривания камеры
 */
data class AddSharedAccessForCameraRequest(
    // Идентификатор камеры
    @SerializedName("camera_id")
    val camera_id: Long,

    // Адрес электронной почты надо которым производится расшаривание
    @SerializedName("email")
    val email: String,

    // Заметка для человека, которому отправляется расшаривание
    @SerializedName("note")
    val note: String,

    // true только если есть разрешение на онлайн
    @SerializedName("share_live")
    val share_live: Boolean,

    // true только если есть разрешение на архив
    @SerializedName("share_archive")
    val share_archive: Boolean,

    // лимит доступа к архиву
    @SerializedName("share_archive_limit")
    val share_archive_limit: Long
    ) {
    /**
     * Gson JSON of all six fields, e.g.
     * {"camera_id":7,…,"share_live":true,"share_archive":false,"share_archive_limit":0}. Logging
     * this object writes out the email and note.
     */
    override fun toString(): String {
        val gson = Gson()
        val toJson: String = gson.toJson(this)
        return toJson
    }
}
