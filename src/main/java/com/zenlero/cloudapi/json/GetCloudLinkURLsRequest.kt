/*
 * Request body of camera ids plus a main_stream flag that defaults to false; toString serializes
 * it to JSON with Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class GetCloudLinkURLsRequest (
		@SerializedName("cameras_ids")
        val cameras_ids: List<Long>,
        @SerializedName("main_stream")
        val main_stream: Boolean = false
) {

	override fun toString(): String {
		return Gson().toJson(this)
	}
}
