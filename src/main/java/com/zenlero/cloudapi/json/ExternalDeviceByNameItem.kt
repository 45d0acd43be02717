/*
 * Pairs a device name with its ExternalDeviceItem settings, matching the entries in
 * GetAvailableExternalDevicesResponse.data. Both fields are mutable and start non-null.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// ExternalDeviceByNameItem
//--------------------------------------------------------------------------------------------------

class ExternalDeviceByNameItem {
  @Expose
  @SerializedName("deviceName")
  var deviceName: String = ""

  @Expose
  @SerializedName("deviceSettings")
  var deviceSettings: ExternalDeviceItem = ExternalDeviceItem()
}
