/*
 * Request body with one camera id; toString renders it as JSON, so camera id 5 gives
 * {"camera_id":5}.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetPrivateStreamRequest(
    @SerializedName("camera_id")
    val camera_id: Long
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
