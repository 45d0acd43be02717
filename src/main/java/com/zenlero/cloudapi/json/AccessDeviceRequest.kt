/*
 * Holds a device hardware id, port and connection count for a stream request; toString returns
 * Gson JSON keyed device_hwid, port and connection_count.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Класс запроса реквизитов для стрима
 */
data class AccessDeviceRequest (
    @SerializedName("device_hwid")
    val device_hwid: Long,

    @SerializedName("port")
    val port: Int,

    @SerializedName("connection_count")
    val connection_count: Int
    ){
    override fun toString(): String {
        val gson = Gson()
        val toJson: String = gson.toJson(this)
        return toJson
    }

}
