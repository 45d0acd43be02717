/*
 * Recording plan values parsed by Gson: plan id, number of recorded days, mainstream flag and
 * price.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Declared open, so subclasses inherit these four fields; each stays zero or false until Gson
 * fills it.
 */
open class RecordingPlan {
	@SerializedName("recording_plan_id")
	@Expose
	var recording_plan_id: Long = 0L
		private set

	@SerializedName("recording_plan_recorded_days")
	@Expose
	var recording_plan_recorded_days: Long = 0L
		private set

	@SerializedName("recording_plan_mainstream")
	@Expose
	var recording_plan_mainstream: Boolean = false
		private set

	@SerializedName("recording_plan_price")
	@Expose
	var recording_plan_price: Long = 0L
		private set
}
