/*
 * Carries device_hwid, device_udid, device_type and device_channels for a device-info update.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateDeviceInfoRequest(
    @SerializedName("device_hwid") val device_hwid: Long,
    @SerializedName("device_udid") val device_udid: Int,
    @SerializedName("device_type") val device_type: Int,
    @SerializedName("device_channels") val device_channels: Int,
) {
    /**
     * Replaces the data-class toString, so logging or a string template yields the JSON body with
     * the annotated keys.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
