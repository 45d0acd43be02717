/*
 * Base of every station settings class shown: two flags and a template set id, typed so
 * MonitoringStationItem.configurationSettings accepts any subtype.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class MonitoringStation {
    @Expose @SerializedName("sendAllAlarms")
    var sendAllAlarms:Boolean = false

    @Expose @SerializedName("notificationsSuppressed")
    var notificationsSuppressed:Boolean = false

    @Expose @SerializedName("templateSetId")
    var templateSetId:Long = 0L
}
