/*
 * Describes one shared camera as read from cloud JSON: its id, name, credential and online state,
 * archive and live sharing flags, and timezone name.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SharedDeviceCloud{
    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0
        /**
         * Private setters keep callers from changing values, while Gson writes the backing fields
         * directly.
         */
        private set
    @Expose
    @SerializedName("camera_name")
    val camera_name = ""
    @Expose
    @SerializedName("is_credentials_valid")
    var is_credentials_valid: Boolean = false
        private set
    @Expose
    @SerializedName("is_online")
    var is_online: Boolean = false
        private set
    @Expose
    @SerializedName("share_archive")
    var share_archive: Boolean = false
        private set
    @Expose
    @SerializedName("share_live")
    var share_live: Boolean = false
        private set
    @Expose
    @SerializedName("device_tzname")
    val device_tzname = ""
}
