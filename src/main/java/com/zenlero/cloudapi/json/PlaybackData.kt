/*
 * One playback clip as parsed by Gson: its URL, date string, duration, motion flag and id.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PlaybackData {
	@SerializedName("video_url")
	@Expose
	val video_url: String = ""

	@SerializedName("video_date")
	@Expose
	val video_date: String = ""

	/**
	 * Like the other var fields here, only Gson sets this by reflection; other code just reads it.
	 */
	@SerializedName("duration")
	@Expose
	var duration: Long = 0L
		private set

	@SerializedName("is_motion")
	@Expose
	var is_motion: Boolean = false
		private set

	@SerializedName("id")
	@Expose
	var id: Long = 0L
		private set
}
