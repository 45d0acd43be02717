/*
 * Carries the camera ids to query recording plans for. Gson writes them as a JSON array under
 * cameras_ids, and an empty list gives [].
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAvailableRecordingPlansForCamerasRequest
//--------------------------------------------------------------------------------------------------

data class GetAvailableRecordingPlansForCamerasRequest(
  @SerializedName("cameras_ids")
  val cameras_ids: List<Long>
) {
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
