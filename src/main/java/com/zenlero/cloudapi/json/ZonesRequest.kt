/*
 * Carries a device_hwid, a user_code and a list of zone numbers for a request body.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ZonesRequest(
    @SerializedName("device_hwid") val device_hwid: Long,
    @SerializedName("user_code") val user_code: String,
    @SerializedName("zones") val zones: List<Int>
) {
    /**
     * An empty zones list serializes as [], and this plain class has no generated toString to
     * replace.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
