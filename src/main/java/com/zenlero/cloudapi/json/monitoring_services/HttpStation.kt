/*
 * HTTP station settings: the shared MonitoringStation flags plus one server URL.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HttpStation: MonitoringStation() {
    @Expose @SerializedName("serverURL")
    var serverURL:String = ""
}
