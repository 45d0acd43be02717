/*
 * Response model pairing a device's time zone name with a list of TimezoneCloud entries; both
 * start empty.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetTimeZoneForDeviceResponse : ErrorResponse() {
    @Expose
    @SerializedName("device_tzname")
    var device_tzname: String = ""

    @Expose
    @SerializedName("timezones")
    var timezones: ArrayList<TimezoneCloud> = ArrayList()
}
