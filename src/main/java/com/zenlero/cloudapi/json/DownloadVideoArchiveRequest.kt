/*
 * Describes an archive download for one camera between two date strings. Flags choose motion-only
 * footage and background running. Gson serializes every field under its snake_case key.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DownloadVideoArchiveRequest
//--------------------------------------------------------------------------------------------------

data class DownloadVideoArchiveRequest(
  @SerializedName("camera_id")
  val camera_id: Long,
  @SerializedName("date_from")
  val date_from: String,
  @SerializedName("date_to")
  val date_to: String,
  @SerializedName("is_only_motion")
  val is_only_motion: Boolean,
  @SerializedName("run_background")
  val run_background: Boolean
) {
  /**
   * Both booleans are always written, so false values appear explicitly in the JSON body.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
