/*
 * Pairs a configuration type string with a settings object. ExternalDeviceItemDeserializer fills
 * both fields and picks the settings subtype from the type.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// ExternalDeviceItem
//--------------------------------------------------------------------------------------------------

class ExternalDeviceItem {
  @Expose
  @SerializedName("configurationType")
  var configurationType: String = ""

  @Expose
  @SerializedName("configurationSettings")
  var configurationSettings: ExternalDevice = ExternalDevice()
}
