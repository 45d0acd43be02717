/*
 * Extends RecordingPlan with the camera id and whether cloud recording is on, both written by Gson
 * rather than by outside Kotlin code.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Текущий план записи для камеры. */
class CurrentRecordingPlan : RecordingPlan() {

    @Expose
    @SerializedName("camera_has_cloud_recording")
    var camera_has_cloud_recording: Boolean = false
        private set

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0L
        private set

}
