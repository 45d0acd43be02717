/*
 * Adds a filename to the error_code inherited from ErrorResponse. The filename stays an empty
 * string when the reply omits it.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DownloadVideoArchiveResponse
//--------------------------------------------------------------------------------------------------

class DownloadVideoArchiveResponse : ErrorResponse() {
  @Expose
  @SerializedName("filename")
  val filename = ""
}
