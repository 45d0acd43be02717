/*
 * Listener station settings: shared flags plus a server URL and two indicator strings, read from
 * lowercase JSON keys.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ListenerStation: MonitoringStation() {
    @Expose @SerializedName("serverURL")
    var serverURL:String = ""

    @Expose @SerializedName("tenantindicator")
    var tenantindicator:String = ""
    @Expose @SerializedName("baseindicator")
    var baseindicator:String = ""
}
