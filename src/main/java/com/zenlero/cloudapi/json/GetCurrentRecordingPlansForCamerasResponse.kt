/*
 * Response model that adds a recording_plans list to ErrorResponse; the list is left empty when
 * the JSON omits it.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCurrentRecordingPlansForCamerasResponse : ErrorResponse() {
	@SerializedName("recording_plans")
	@Expose
	var recording_plans: ArrayList<CurrentRecordingPlan> = ArrayList()
}
