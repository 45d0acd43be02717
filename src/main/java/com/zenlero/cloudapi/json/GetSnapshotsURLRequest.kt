/*
 * Request for one camera's snapshots between date_from and date_to; both are plain strings sent as
 * given, and toString renders the JSON body.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetSnapshotsURLRequest(
    @SerializedName("camera_id")
    val camera_id: Long,
    @SerializedName("date_from")
    val date_from: String,
    @SerializedName("date_to")
    val date_to: String
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
