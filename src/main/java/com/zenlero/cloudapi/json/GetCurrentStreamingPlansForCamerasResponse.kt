/*
 * Response model that adds a streaming_plans list to ErrorResponse; the list is left empty when
 * the JSON omits it.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCurrentStreamingPlansForCamerasResponse : ErrorResponse() {
	@SerializedName("streaming_plans")
	@Expose
	var streaming_plans: ArrayList<CurrentStreamingPlan> = ArrayList()
}
