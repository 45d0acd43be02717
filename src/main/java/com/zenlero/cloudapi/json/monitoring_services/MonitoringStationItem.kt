/*
 * Pairs a configurationType string with its settings; the type string decides which
 * MonitoringStation subclass the deserializer builds for configurationSettings.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MonitoringStationItem {

    @Expose @SerializedName("configurationType")
    var configurationType: String = ""

    @Expose @SerializedName("configurationSettings")
    var configurationSettings: MonitoringStation = MonitoringStation()

}
