/*
 * Per-event-type notification switches read by Gson, with email and push toggles that callers may
 * change.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.SerializedName

class NotificationSettings {
	/**
	 * Gson writes this id through reflection; Kotlin callers can only read it.
	 */
	@SerializedName("camera_event_type_id")
	var camera_event_type_id: Long = 0L
		private set

	@SerializedName("camera_event_type_name")
	val camera_event_type_name: String = ""

	@SerializedName("EMAIL")
	var email: Boolean = false

	@SerializedName("PUSH")
	var push: Boolean = false
}
