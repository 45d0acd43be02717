/*
 * Request for one camera's snapshots on a single date string, passed through unchanged; toString
 * renders it as JSON keyed camera_id and date.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetSnapshotsURL1WayDateRequest(
    @SerializedName("camera_id")
    val camera_id: Long,
    @SerializedName("date")
    val date: String
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
