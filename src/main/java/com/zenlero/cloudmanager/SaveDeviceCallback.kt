/*
 * Retrofit callback for a device-info update request that only logs the outcome.
 */
package com.zenlero.cloudmanager

import android.util.Log
import com.zenlero.cloudapi.json.ErrorResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveDeviceCallback(private val activity: VideoStreamActivity) : Callback<ErrorResponse> {
    override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
        Log.e(activity.TAG, "UpdateDeviceInfoRequest error = onFailure()")
    }

    override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
        // A missing body, as Retrofit gives for a non-2xx response, is logged as code 408.
        val error = response.body()?.error_code ?: 408
        Log.e(activity.TAG, "UpdateDeviceInfoRequest error = " + error)
    }
}
