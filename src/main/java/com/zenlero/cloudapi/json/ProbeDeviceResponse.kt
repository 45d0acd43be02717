/*
 * Device probe result parsed by Gson on top of ErrorResponse: device type, model and udid,
 * firmware details, cloud protocol and cloud module status.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProbeDeviceResponse : ErrorResponse() {
	/**
	 * Numeric fields default to 0, strings to empty and the flag to false when the JSON omits
	 * them; Gson fills them by reflection despite the private setters.
	 */
	@SerializedName("device_type")
	@Expose
	var device_type: Int = 0
		private set

	@SerializedName("device_model")
	@Expose
	val device_model: String = ""

	@SerializedName("device_udid")
	@Expose
	var device_udid: Int = 0
		private set

	@SerializedName("firmware_stamp")
	@Expose
	val firmware_stamp: String = ""

	@SerializedName("firmware_date")
	@Expose
	val firmware_date: String = ""

	@SerializedName("firmware_board")
	@Expose
	val firmware_board: String = ""

	@SerializedName("cloud_protocol")
	@Expose
	var cloud_protocol: Int = 0
		private set

	@SerializedName("cloud_module_name")
	@Expose
	val cloud_module_name: String = ""

	@SerializedName("cloud_module_is_latest")
	@Expose
	var cloud_module_is_latest: Boolean = false
		private set
}
