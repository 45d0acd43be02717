/*
 * Carries identity, login, password, name, type, channel count, camera group id and stream for a
 * device update, and toString emits all nine properties as JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateUserDeviceRequest(
    @SerializedName("device_hwid") val device_hwid: Long,
    @SerializedName("device_login") val device_login: String,
    @SerializedName("device_password") val device_password: String,
    @SerializedName("device_name") val device_name: String,
    @SerializedName("device_udid") val device_udid: Int,
    @SerializedName("device_type") val device_type: Int,
    @SerializedName("device_channels") val device_channels: Int,
    @SerializedName("cameras_group_id") val cameras_group_id: Long,
    @SerializedName("stream") val stream: String,
    ) {
    /**
     * Gson skips null fields by default, but every property here is non-null, so each key always
     * appears in the output.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
