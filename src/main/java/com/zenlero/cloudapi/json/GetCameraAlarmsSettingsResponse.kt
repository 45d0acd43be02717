/*
 * Response model for camera alarm settings, built on ErrorResponse. Gson maps each snake_case key
 * to the property of the same name. A missing key leaves the default of false, zero or an empty
 * list.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCameraAlarmsSettingsResponse : ErrorResponse() {

	@SerializedName("is_armed")
	@Expose
	var is_armed: Boolean = false

	@SerializedName("motion_sensitivity")
	@Expose
	var motion_sensitivity: Long = 0

	@SerializedName("notification_frequency")
	@Expose
	var notification_frequency: Int = 0

	@SerializedName("notification_settings")
	@Expose
	var notification_settings: ArrayList<NotificationSettings> = ArrayList()

	@SerializedName("schedule_presets")
	@Expose
	var schedule_presets: ArrayList<SchedulePreset> = ArrayList()
}
