package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 *  Data class, representing cloud request body to set device timezone
 **/

data class SetTimeZoneForDeviceRequest(
        @SerializedName("device_hwid") val device_hwid: Long,
        @SerializedName("device_tzname") val device_tzname: String
){
    /**
     * Renders the JSON body; device_tzname is sent as given, with no check.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
