/*
 * Request body naming a camera and an email address; toString renders both as JSON under the keys
 * camera_id and email.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetSharedAccessForCameraRequest(
    @SerializedName("camera_id")
    val camera_id: Long,
    @SerializedName("email")
    val email: String
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
