/*
 * One named station in a country group, whose settings item carries the configurationType that
 * selects its subtype.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MonitoringStationNameItem {
    @Expose @SerializedName("stationName")
    val stationName: String = ""
    @Expose @SerializedName("stationSettings")
    var stationSettings: MonitoringStationItem = MonitoringStationItem()
}
