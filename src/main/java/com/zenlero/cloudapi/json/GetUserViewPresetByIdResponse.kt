/*
 * Response model for one view preset: its id, name, cameras_group_id, max_cameras count and its
 * list of CameraPreset entries.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetUserViewPresetByIdResponse : ErrorResponse() {

    @Expose
    @SerializedName("cameras_group_id")
    var cameras_group_id: Long = 0
        private set

    @Expose
    @SerializedName("id")
    var id: Long = 0
        private set

    /**
     * Like the id fields, this can only be set inside the class; it stays 0 when the response
     * omits it.
     */
    @Expose
    @SerializedName("max_cameras")
    var max_cameras: Int = 0
        private set

    @Expose
    @SerializedName("name")
    val name = ""

    @Expose
    @SerializedName("cameras")
    val cameras = ArrayList<CameraPreset>()

}
