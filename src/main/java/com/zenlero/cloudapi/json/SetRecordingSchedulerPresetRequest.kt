/*
 * Carries a camera_id and its is_scheduled_recording flag, and toString renders them as JSON using
 * Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SetRecordingSchedulerPresetRequest(
        @SerializedName("camera_id") val camera_id: Long,
        @SerializedName("is_scheduled_recording") val is_scheduled_recording: Boolean) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
