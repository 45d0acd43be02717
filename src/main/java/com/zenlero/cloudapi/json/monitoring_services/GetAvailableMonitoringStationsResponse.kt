/*
 * Response listing available stations grouped by country; ErrorResponse supplies the error fields,
 * and data stays an empty list when the key is absent.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.zenlero.cloudapi.json.ErrorResponse

class GetAvailableMonitoringStationsResponse: ErrorResponse() {
    @Expose @SerializedName("data")
    var data: ArrayList<MonitoringStationByCountryItem> = ArrayList()

}
