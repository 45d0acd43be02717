/*
 * Carries the identifiers and new name for a camera-group update.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateCameraGroupRequest(
    @SerializedName("cameras_group_id" ) val cameras_group_id : Long,
    @SerializedName("root_cameras_group_id" ) val root_cameras_group_id : Long,
    @SerializedName("cameras_group_name" ) val cameras_group_name : String
) {
    /**
     * Builds a fresh Gson on each call, and the output keys follow the SerializedName annotations
     * rather than the Kotlin names.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
