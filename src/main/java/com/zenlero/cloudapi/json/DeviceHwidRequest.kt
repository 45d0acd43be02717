/*
 * Wraps a single device_hwid value for requests keyed by hardware id. toString emits it as a
 * one-field JSON object.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DeviceHwidRequest
//--------------------------------------------------------------------------------------------------

data class DeviceHwidRequest(
  @SerializedName("device_hwid")
  val device_hwid: Long
) {
  /**
   * For example, device_hwid 42 prints as {"device_hwid":42}.
   */
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
