/*
 * Patriot station settings: shared flags plus user, password, client number and server URL
 * strings, each empty until Gson fills it.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PatriotStation: MonitoringStation() {
    @Expose @SerializedName("user")
    var user:String = ""

    @Expose @SerializedName("password")
    var password:String = ""

    @Expose @SerializedName("clientNo")
    var clientNo:String = ""

    @Expose @SerializedName("serverURL")
    var serverURL:String = ""
}
