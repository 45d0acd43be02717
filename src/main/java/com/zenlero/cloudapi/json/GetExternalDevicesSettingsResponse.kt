/*
 * Response model, a subclass of ErrorResponse, whose data key is read into
 * GetExternalDeviceSettingsData, which starts out non-null.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetExternalDevicesSettingsResponse : ErrorResponse() {

    @Expose
    @SerializedName("data")
    var data: GetExternalDeviceSettingsData =
        GetExternalDeviceSettingsData()
}
