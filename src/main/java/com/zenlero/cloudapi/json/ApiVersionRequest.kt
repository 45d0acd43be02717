/*
 * Wraps one api_version string as a request body whose toString returns the JSON form.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ApiVersionRequest(
    @SerializedName("api_version") val api_version: String,
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
