/*
 * Extends ErrorResponse with a mutable recording_plans list of RecordingPlan. The list stays empty
 * when the reply lacks that key.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAvailableRecordingPlansForCamerasResponse
//--------------------------------------------------------------------------------------------------

class GetAvailableRecordingPlansForCamerasResponse : ErrorResponse() {
  @Expose
  @SerializedName("recording_plans")
  var recording_plans = ArrayList<RecordingPlan>()
}
