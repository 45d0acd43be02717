/*
 * Request body carrying a single group_id; toString serializes it to JSON with a new Gson on each
 * call.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetDeviceListDirContentRequest(
        @SerializedName("group_id")
        val group_id: Long

) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
