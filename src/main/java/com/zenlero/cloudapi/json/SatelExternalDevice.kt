/*
 * Extends ExternalDevice with a device's connection and access settings: address, port and code
 * page as strings, a name, a pin code, and a flag for whether that pin code is stored.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SatelExternalDevice : ExternalDevice() {
    @Expose
    @SerializedName("storeDevicePinCode")
    var storeDevicePinCode: Boolean = false

    @Expose
    @SerializedName("deviceAddress")
    var deviceAddress: String = ""

    @Expose
    @SerializedName("devicePort")
    var devicePort: String = ""

    @Expose
    @SerializedName("deviceName")
    var deviceName: String = ""

    @Expose
    @SerializedName("deviceCodePage")
    var deviceCodePage: String = ""

    @Expose
    @SerializedName("devicePinCode")
    var devicePinCode: String = ""
}
