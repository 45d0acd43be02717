/*
 * Holds the body that sets allow_cloud_configuration for the device named by device_hwid, and
 * toString yields it as JSON through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SetAllowCloudConfigurationRequest(
        @SerializedName("device_hwid") val device_hwid: Long,
        @SerializedName("allow_cloud_configuration") val allow_cloud_configuration: Boolean) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
