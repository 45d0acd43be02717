/*
 * SMTP station settings: shared flags plus auth and SSL switches, host, port held as a string,
 * sender, password, subject and receiver.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SMTPStation: MonitoringStation() {
    @Expose @SerializedName("auth")
    var auth:Boolean = false

    @Expose @SerializedName("useSSL")
    var useSSL:Boolean = false

    @Expose @SerializedName("host")
    var host:String = ""

    @Expose @SerializedName("port")
    var port:String = ""

    /**
     * Kotlin names differ from the JSON keys here: mailSender is sender, userPassword is password,
     * and mailReceiver is receiver.
     */
    @Expose @SerializedName("sender")
    var mailSender:String = ""

    @Expose @SerializedName("password")
    var userPassword:String = ""

    @Expose @SerializedName("subject")
    var subject:String = ""

    @Expose @SerializedName("receiver")
    var mailReceiver:String = ""
}
