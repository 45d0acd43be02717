/*
 * Asks for every shared-access entry of one camera. Gson writes the id under camera_id.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAllSharedAccessForCameraRequest
//--------------------------------------------------------------------------------------------------

data class GetAllSharedAccessForCameraRequest(
  @SerializedName("camera_id")
  val camera_id: Long
) {
  /**
   * For camera 7 this yields {"camera_id":7}.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
