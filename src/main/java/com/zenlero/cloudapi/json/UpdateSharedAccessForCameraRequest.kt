/*
 * Carries a camera id, an email, a note, live and archive sharing flags, and share_archive_limit
 * for a shared-access update.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateSharedAccessForCameraRequest(
    @SerializedName("camera_id" ) val camera_id : Long,
    @SerializedName("email" ) val email : String,
    @SerializedName("note" ) val note : String,
    @SerializedName("share_live" ) val share_live : Boolean,
    @SerializedName("share_archive" ) val share_archive : Boolean,
    @SerializedName("share_archive_limit" ) val share_archive_limit : Long

) {
    /**
     * Booleans come out as JSON true or false, and the Long limit comes out as a plain number.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
