/*
 * Response model that adds a data object of type GetDeviceMonitoringStationsData, from the
 * monitoring_services package, to ErrorResponse; that object is empty by default.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.zenlero.cloudapi.json.monitoring_services.GetDeviceMonitoringStationsData

class GetDeviceMonitoringStationsResponse : ErrorResponse() {

	@SerializedName("data")
	@Expose
	var data: GetDeviceMonitoringStationsData = GetDeviceMonitoringStationsData()


}
