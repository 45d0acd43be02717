/*
 * Response model that adds the satelEvents object to ErrorResponse; it defaults to an empty
 * SatelEvents.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetDeviceEventsResponse : ErrorResponse() {

	@SerializedName("satelEvents")
	@Expose
	var satelEvents: SatelEvents = SatelEvents()


}
