/*
 * Pairs a camera id with a new camera name and serializes both as JSON through toString.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateSharedAccessNameForCameraRequest(
    @SerializedName("camera_id" ) val camera_id : Long,
    @SerializedName("camera_name" ) val camera_name : String

) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
