/*
 * One country in the available-stations response: its name and stations, declared val so only
 * Gson's reflection assigns them.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MonitoringStationByCountryItem {

    @Expose @SerializedName("countryName")
    val countryName: String = ""

    @Expose @SerializedName("monitoringStations")
    val monitoringStations: ArrayList<MonitoringStationNameItem> = ArrayList()
}
