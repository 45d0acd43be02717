/*
 * Holds a device id, arm mode, user code and partition numbers and serializes them to JSON in
 * toString, where partitions becomes an array.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class SatelArmDeviceRequest(
    @SerializedName("device_hwid") val device_hwid: Long,
    @SerializedName("arm_mode") val arm_mode: Int,
    @SerializedName("user_code") val user_code: String,
    @SerializedName("partitions") val partitions: List<Int>) {

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
