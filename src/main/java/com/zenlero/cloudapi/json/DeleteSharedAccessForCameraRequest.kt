/*
 * Names a camera by id and an email address whose shared access is to be removed. Gson writes both
 * under snake_case keys.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DeleteSharedAccessForCameraRequest
//--------------------------------------------------------------------------------------------------

data class DeleteSharedAccessForCameraRequest(
  @SerializedName("camera_id")
  val camera_id: Long,
  @SerializedName("email")
  val email: String
) {
  /**
   * Returns JSON such as {"camera_id":5,"email":"…"} instead of the data-class text form.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
