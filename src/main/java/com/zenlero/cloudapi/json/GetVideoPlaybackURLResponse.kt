/*
 * Playback response: the ErrorResponse fields plus a data list of PlaybackData clips.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetVideoPlaybackURLResponse : ErrorResponse() {
	/**
	 * Stays an empty list when the JSON has no data key.
	 */
	@SerializedName("data")
	@Expose
	val data: ArrayList<PlaybackData> = ArrayList()
}
