/*
 * Request pairing a device hardware id with its monitoring item; toString renders it as JSON
 * through a new default Gson instance.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SetDeviceMonitoringSettingsRequest(
    @SerializedName("device_hwid")
    val device_hwid: Long,

    @SerializedName("data")
    val data: MonitoringStationItem
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
