/*
 * Request body carrying a device serial string; toString returns it as JSON through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ProbeDeviceMacAddressRequest(
	@SerializedName("device_serial")
	val device_serial: String
) {
	override fun toString() : String {
		return Gson().toJson(this)
	}
}
