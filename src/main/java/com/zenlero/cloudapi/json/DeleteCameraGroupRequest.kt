/*
 * Holds the one group id for deleting a camera group. Gson writes it as a JSON object under the
 * key group_id.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DeleteCameraGroupRequest
//--------------------------------------------------------------------------------------------------

data class DeleteCameraGroupRequest(
  @SerializedName("group_id")
  val group_id: Long
) {
  /**
   * Builds a new Gson on each call, so printing the request gives its JSON body.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
