/*
 * Builds the JSON body that updates a camera's alarm settings; it can be filled field by field or
 * built from a GetCameraAlarmsSettingsResponse.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class UpdateCameraAlarmsSettingsRequest(
    @SerializedName("camera_id") val camera_id: Long,
    @SerializedName("error_code") val error_code: Int,
    @SerializedName("motion_sensitivity") val motion_sensitivity: Long,
    @SerializedName("is_armed") val is_armed: Boolean,
    @SerializedName("notification_frequency") val notification_frequency: Int,
    @SerializedName("notification_settings") val notification_settings: ArrayList<NotificationSettings>,
    @SerializedName("schedule_presets") val schedule_presets: ArrayList<SchedulePreset>
) {
    /**
     * Copies error_code and every setting from the response, but takes the camera id from the
     * cameraID argument.
     */
    constructor(response: GetCameraAlarmsSettingsResponse, cameraID: Long) : this(
        cameraID,
        response.error_code,
        response.motion_sensitivity,
        response.is_armed,
        response.notification_frequency,
        response.notification_settings,
        response.schedule_presets
    )

    /**
     * Serializes all seven fields, nested lists included, with a fresh Gson.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
