/*
 * Response model that adds error_description and satelConfig to ErrorResponse; missing keys leave
 * an empty string and an empty SatelConfig.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetDeviceStateResponse : ErrorResponse() {

	@SerializedName("error_description")
	@Expose
	val error_description: String = ""

	@SerializedName("satelConfig")
	@Expose
	var satelConfig: SatelConfig = SatelConfig()


}
