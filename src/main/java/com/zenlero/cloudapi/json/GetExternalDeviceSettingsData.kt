/*
 * Gson model with a flag for whether an external device is enabled, plus that device's
 * configuration.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetExternalDeviceSettingsData {
    @Expose
    @SerializedName("externalDeviceEnabled")
    var externalDeviceEnabled: Boolean = false


    /**
     * Starts as a fresh ExternalDeviceItem, so it is never null when the key is missing.
     */
    @Expose
    @SerializedName("deviceConfig")
    var deviceConfig: ExternalDeviceItem =
        ExternalDeviceItem()
}
