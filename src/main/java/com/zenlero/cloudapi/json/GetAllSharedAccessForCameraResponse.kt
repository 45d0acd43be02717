/*
 * Extends ErrorResponse with shared_access, a list of GetSharedAccessForCameraResponseItem. The
 * list starts empty, so a missing key yields an empty list.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAllSharedAccessForCameraResponse
//--------------------------------------------------------------------------------------------------

class GetAllSharedAccessForCameraResponse : ErrorResponse() {
  @Expose
  @SerializedName("shared_access")
  val shared_access = ArrayList<GetSharedAccessForCameraResponseItem>()
}
