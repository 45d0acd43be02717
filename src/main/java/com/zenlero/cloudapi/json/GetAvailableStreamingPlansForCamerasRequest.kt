/*
 * Request body listing camera ids under cameras_ids; toString serializes it to JSON with a new
 * Gson instance on each call.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetAvailableStreamingPlansForCamerasRequest(
		@SerializedName("cameras_ids")
		val cameras_ids: List<Long>
) {

	override fun toString(): String {
		return Gson().toJson(this)
	}
}
