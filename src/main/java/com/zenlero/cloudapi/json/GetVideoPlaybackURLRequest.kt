/*
 * Request body for fetching one camera's playback videos between two date strings, optionally only
 * motion clips.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetVideoPlaybackURLRequest(
	@SerializedName("camera_id")
	val camera_id: Long,
	@SerializedName("date_from")
	val date_from: String,
	@SerializedName("date_to")
	val date_to: String,
	@SerializedName("is_only_motion")
	val is_only_motion: Boolean = false
) {
	/**
	 * Returns Gson's JSON form of the request, not the usual data class text.
	 */
	override fun toString() : String {
		return Gson().toJson(this)
	}
}
