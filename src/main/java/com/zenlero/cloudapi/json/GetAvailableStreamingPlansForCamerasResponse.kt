/*
 * Response model that adds a streaming_plans list to the ErrorResponse fields; the list stays
 * empty when the JSON omits it.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetAvailableStreamingPlansForCamerasResponse : ErrorResponse() {
	@SerializedName("streaming_plans")
	@Expose
	var streaming_plans: ArrayList<StreamingPlan> = ArrayList()
}
