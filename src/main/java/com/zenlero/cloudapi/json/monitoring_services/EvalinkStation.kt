/*
 * Evalink station settings for Gson: the shared MonitoringStation flags plus company, device and
 * bearer strings, each defaulting to empty.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EvalinkStation: MonitoringStation() {
    @Expose @SerializedName("companyId")
    var companyId:String = ""

    @Expose @SerializedName("deviceId")
    var deviceId:String = ""

    @Expose @SerializedName("bearer")
    var bearer:String = ""
}
