/*
 * Holds the device id, user code and partitions, without an arm mode, and turns them into JSON in
 * toString through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class SatelDisarmDeviceRequest(
        @SerializedName("device_hwid") val device_hwid: Long,
        @SerializedName("user_code") val user_code: String,
        @SerializedName("partitions") val partitions: List<Int>) {

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
