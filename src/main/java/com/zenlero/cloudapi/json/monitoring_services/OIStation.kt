/*
 * OI station settings: shared flags, a server URL, and a client number read from the JSON key
 * clientNo.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OIStation: MonitoringStation() {
    @Expose @SerializedName("serverURL")
    var serverURL:String = ""

    @Expose @SerializedName("clientNo")
    var clientNumber:String = ""
}
