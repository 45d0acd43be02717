/*
 * Shrakrak station settings: shared flags, a server URL, and a numeric client number under the
 * JSON key client_no.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ShrakrakStation: MonitoringStation() {
    @Expose @SerializedName("serverURL")
    var serverURL:String = ""

    @Expose @SerializedName("client_no")
    var clientNumber:Long = 0
}
