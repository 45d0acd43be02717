/*
 * Handles the server reply to a time-range change for one day slot: when the body's error_code is
 * 0 it applies start and end to slot index through activity.setRange, otherwise it shows the code
 * with showCloudError on the UI thread.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetTimeErrorCallback (
    private val activity: CloudRecordingScheduleSettingsActivity,
    private val index: Int,
    private val start: Int,
    private val end: Int
    ) : Callback<ErrorResponse> {
    override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
        // A transport or parsing failure has no server code, so -1 is shown instead.
        activity.runOnUiThread { showCloudError(activity, -1) }
    }

    override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
        // Retrofit leaves body() null on a non-2xx status, so such replies fall back to 408 and
        // are reported rather than treated as success.
        val errorCode = response.body()?.error_code ?: 408
        if (errorCode == 0) {
            // Все ОК
            activity.setRange(index, start, end)
        } else {
            activity.runOnUiThread { showCloudError(activity, errorCode) }
        }
    }

}
