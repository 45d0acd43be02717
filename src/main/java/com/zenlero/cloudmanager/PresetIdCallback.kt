/*
 * Handles a Retrofit preset reply by reporting one id to presetIdFound: the first preset whose
 * days contain day + 1, matched on the activity's UI thread. Failure, a non-zero error code or no
 * match reports 0.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.json.GetRecordingSchedulerPresetResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PresetIdCallback(private val presetIdFound: (Long) -> Unit,
                       private val activity: CloudRecordingScheduleSettingsActivity,
                       private val day: Int) : Callback<GetRecordingSchedulerPresetResponse> {

    /**
     * Reported directly, without runOnUiThread.
     */
    override fun onFailure(call: Call<GetRecordingSchedulerPresetResponse>, t: Throwable) {
        presetIdFound(0)
    }

    override fun onResponse(call: Call<GetRecordingSchedulerPresetResponse>, response: Response<GetRecordingSchedulerPresetResponse>) {
        val schedule = response.body()
        // A missing body counts as error code 408
        if (schedule?.error_code ?: 408 == 0) {
            activity.runOnUiThread {
                schedule?.recording_schedule?.let {
                    for (preset in it) {
                        // Preset days are one higher than day: day 0 matches a preset listing 1.
                        if (preset.days.contains(day + 1)) {
                            presetIdFound(preset.preset_id)
                            // Leaving the lambda here stops the fallback 0 below from also being
                            // reported.
                            return@runOnUiThread
                        }
                    }
                }
                presetIdFound(0)
            }
        } else {
            presetIdFound(0)
        }

    }

}
