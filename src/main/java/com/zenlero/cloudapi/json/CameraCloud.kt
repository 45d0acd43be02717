/*
 * Holds one camera as the cloud describes it. Gson fills each field from the JSON key given in
 * SerializedName, and Serializable lets instances go through Java serialization.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CameraCloud : Serializable {

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0L

    @Expose
    @SerializedName("camera_name")
    var camera_name: String = ""

    @Expose
    @SerializedName("camera_channel")
    var camera_channel: Int = 0

    @Expose
    @SerializedName("camera_has_cloud_recording")
    var camera_has_cloud_recording: Boolean = false

    @Expose
    @SerializedName("camera_has_cloud_snapshots")
    var camera_has_cloud_snapshots: Boolean = false

    /**
     * Gson writes the active and armed flags by reflection, so the private setters only stop
     * outside Kotlin code from changing them.
     */
    @Expose
    @SerializedName("camera_is_active")
    var camera_is_active: Boolean = false
        private set

    @Expose
    @SerializedName("camera_is_armed")
    var camera_is_armed: Boolean = false
        private set

}
