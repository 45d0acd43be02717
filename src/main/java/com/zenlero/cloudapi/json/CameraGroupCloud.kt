/*
 * Maps a camera group from cloud JSON: its id, its root group id and its name, which Gson fills by
 * reflection.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CameraGroupCloud {

    @Expose
    @SerializedName("id")
    var id: Long = 0L
        private set

    @Expose
    @SerializedName("root_camera_group_id")
    var root_camera_group_id: Long = 0L
        private set

    @Expose
    @SerializedName("name")
    val name: String = ""

}
