/*
 * Response model pairing a scheduled-recording flag with the list of SchedulePreset entries under
 * recording_schedule.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetRecordingSchedulerPresetResponse : ErrorResponse() {
    @Expose
    @SerializedName("is_scheduled_recording")
    var is_scheduled_recording = false

    /**
     * Starts as an empty list rather than null, so callers can iterate it directly.
     */
    @Expose
    @SerializedName("recording_schedule")
    var recording_schedule: ArrayList<SchedulePreset> = arrayListOf()
}
