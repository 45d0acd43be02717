/*
 * Receives one preset entry from JSON, with a camera position and a nested DeviceCloud filled by
 * Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ViewPresetDevice() {
    @SerializedName( "camera_position" )
    @Expose
    var camera_position : Int = 0
        private set

    @SerializedName( "device" )
    @Expose
    val device = DeviceCloud()
}
