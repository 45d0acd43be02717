/*
 * Carries the single view preset id whose deletion is requested. toString renders it as JSON under
 * view_preset_id.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DeleteUserViewPresetRequest
//--------------------------------------------------------------------------------------------------

data class DeleteUserViewPresetRequest(
  @SerializedName("view_preset_id")
  val view_preset_id: Long
) {
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
