/*
 * Extends ErrorResponse with a mutable data list of ExternalDeviceByNameItem. Each item's settings
 * pass through the type-based settings selection.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAvailableExternalDevicesResponse
//--------------------------------------------------------------------------------------------------

class GetAvailableExternalDevicesResponse : ErrorResponse() {
  @Expose
  @SerializedName("data")
  var data = ArrayList<ExternalDeviceByNameItem>()
}
