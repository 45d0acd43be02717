/*
 * Holds one timezone name, tzname, as read from cloud JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TimezoneCloud{
    @Expose
    @SerializedName("tzname")
    val tzname = ""
}
