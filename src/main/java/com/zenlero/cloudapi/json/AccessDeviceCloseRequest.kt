/*
 * Holds a device hardware id and connection id for closing a stream; toString renders the instance
 * as JSON through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Класс запроса на закрытие соединения
 */
data class AccessDeviceCloseRequest (
    @SerializedName("device_hwid")
    val device_hwid: Long,

    @SerializedName("conn_id")
    val conn_id: String
    ){
    override fun toString(): String {
        val gson = Gson()
        val toJson: String = gson.toJson(this)
        return toJson
    }
}
