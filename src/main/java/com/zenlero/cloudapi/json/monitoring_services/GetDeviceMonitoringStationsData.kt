/*
 * Per-device monitoring state: whether monitoring is on, plus its configuration item, whose
 * settings subtype MonitoringStationItemDeserializer can pick from configurationType.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetDeviceMonitoringStationsData {

    @Expose @SerializedName("monitoringEnabled")
    var monitoringEnabled: Boolean = false

    @Expose @SerializedName("monitoringConfig")
    var monitoringConfig: MonitoringStationItem = MonitoringStationItem()
}
