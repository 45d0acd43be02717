/*
 * Request body asking a device, by hardware id and user code, to switch one output; toString
 * yields Gson JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class OutputSwitchRequest(
	@SerializedName("device_hwid")
	val device_hwid: Long,
	@SerializedName("user_code")
	val user_code: String,
	@SerializedName("output_id")
	val output_id: Long
) {
	override fun toString(): String {
		return Gson().toJson(this)
	}
}
