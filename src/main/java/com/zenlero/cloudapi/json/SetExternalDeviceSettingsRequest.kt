/*
 * Pairs a device_hwid with an ExternalDeviceItem under the key data, and toString serializes both,
 * nested, as JSON through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SetExternalDeviceSettingsRequest(
        @SerializedName("device_hwid") val device_hwid: Long,
        @SerializedName("data") val data: ExternalDeviceItem) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
