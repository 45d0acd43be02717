/*
 * Carries a view preset's id, a new name and a cameras_group_id, serialized as JSON by toString.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UpdateUserViewPresetRequest(
    @SerializedName("name") val name: String,
    @SerializedName("view_preset_id") val view_preset_id: Long,
    @SerializedName("cameras_group_id") val cameras_group_id: Long)
{
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
