/*
 * Response to a serial probe, adding a device hardware id to the ErrorResponse fields.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProbeDeviceMacAddressResponse : ErrorResponse() {
	/**
	 * Stays 0 when the JSON omits device_hwid.
	 */
	@SerializedName("device_hwid")
	@Expose
	var device_hwid: Long = 0
		private set
}
