/*
 * Request body for paying for a streaming plan on one camera; toString returns its Gson JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class PayNowStreamingPlanRequest(
	@SerializedName("camera_id")
	val camera_id: Long,
	@SerializedName("streaming_plan_id")
	val streaming_plan_id: Long
) {
	override fun toString() : String {
		return Gson().toJson(this)
	}
}
