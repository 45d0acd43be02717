/*
 * Request body carrying a single camera_id; toString returns its JSON, for example
 * {"camera_id":5}.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class CameraIdRequest(
    @SerializedName("camera_id") val camera_id: Long,
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
