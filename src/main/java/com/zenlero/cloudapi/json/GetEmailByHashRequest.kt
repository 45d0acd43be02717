/*
 * Request body that holds a list of strings under data; toString serializes it to JSON with Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class GetEmailByHashRequest(
        @SerializedName("data")
        val data: List<String>

) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
