/*
 * Request body that picks a device by hardware id, with a starting event and an event count;
 * toString renders it through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetDeviceEventsRequest(
		@SerializedName("device_hwid")
		val device_hwid: Long,
		@SerializedName("start_event")
		val start_event: Long,
		@SerializedName("events_count")
		val events_count: Long

) {

	override fun toString(): String {
		return Gson().toJson(this)
	}
}
