/*
 * Extends ErrorResponse with one boolean read from allow_cloud_configuration. It defaults to
 * false, so an omitted key reads as false.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// GetAllowCloudConfigurationResponse
//--------------------------------------------------------------------------------------------------

class GetAllowCloudConfigurationResponse : ErrorResponse() {
  @Expose
  @SerializedName("allow_cloud_configuration")
  val allow_cloud_configuration = false
}
