/*
 * Models one device decoded from JSON: its identifiers, credentials, name, time zone, type, status
 * flags, a stream string and a nested CameraCloud list. Every field is read-only and starts at
 * zero, false, an empty string or an empty list. That default stays when the reply leaves the key
 * out.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// DeviceCloud
//--------------------------------------------------------------------------------------------------

class DeviceCloud {
  @Expose
  @SerializedName("device_channels")
  val device_channels = 0

  /**
   * Each element decodes as CameraCloud. A missing key leaves this list empty rather than null.
   */
  @Expose
  @SerializedName("device_cameras")
  val device_cameras = ArrayList<CameraCloud>()

  @Expose
  @SerializedName("device_hwid")
  val device_hwid = 0L

  @Expose
  @SerializedName("device_id")
  val device_id = 0L

  @Expose
  @SerializedName("device_login")
  val device_login = ""

  @Expose
  @SerializedName("device_password")
  val device_password = ""

  @Expose
  @SerializedName("device_name")
  val device_name = ""

  @Expose
  @SerializedName("device_timezone")
  val device_timezone = 0L

  @Expose
  @SerializedName("device_tzname")
  val device_tzname = ""

  @Expose
  @SerializedName("device_type")
  val device_type = 0

  @Expose
  @SerializedName("device_udid")
  val device_udid = 0

  @Expose
  @SerializedName("is_camera_virtual")
  val is_camera_virtual = false

  @Expose
  @SerializedName("is_credentials_valid")
  val is_credentials_valid = false

  @Expose
  @SerializedName("is_online")
  val is_online = false

  @Expose
  @SerializedName("stream")
  val stream = ""
}
