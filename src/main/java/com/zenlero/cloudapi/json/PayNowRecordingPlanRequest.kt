/*
 * Request body for paying for a recording plan on one camera; toString returns its Gson JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class PayNowRecordingPlanRequest(
	@SerializedName("camera_id")
	val camera_id: Long,
	@SerializedName("recording_plan_id")
	val recording_plan_id: Long
) {
	override fun toString() : String {
		return Gson().toJson(this)
	}
}
