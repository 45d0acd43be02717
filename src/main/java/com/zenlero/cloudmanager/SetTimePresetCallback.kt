/*
 * Handles the server reply to creating a schedule preset for the day slot at index. When
 * error_code is 0, it records the returned preset_id on that slot's DayCircle in activity.days and
 * then applies start and end through setRange. Any other code, a missing body (408) or a transport
 * failure (-1) is shown with showCloudError on the UI thread.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.json.AddRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.utils.showCloudError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetTimePresetCallback (
    private val activity: CloudRecordingScheduleSettingsActivity,
    private val index: Int,
    private val start: Int,
    private val end: Int
) : Callback<AddRecordingSchedulerPresetResponse> {
    override fun onFailure(call: Call<AddRecordingSchedulerPresetResponse>, t: Throwable) {
        activity.runOnUiThread { showCloudError(activity, -1) }
    }

    override fun onResponse(
        call: Call<AddRecordingSchedulerPresetResponse>,
        response: Response<AddRecordingSchedulerPresetResponse>
    ) {
        val body = response.body()
        val errorCode = body?.error_code ?: 408
        if (errorCode == 0) {
            // Все ОК
            val d: CloudRecordingScheduleSettingsActivity.DayCircle = activity.days[index]
            // A success body without preset_id stores 0L.
            val presetId = body?.preset_id ?: 0L
            d.presetId = presetId
            activity.setRange(index, start, end)
        } else {
            activity.runOnUiThread { showCloudError(activity, errorCode) }
        }
    }
}
