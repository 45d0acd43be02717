/*
 * Logs whether registering the push token succeeded, with the token in both messages; neither
 * outcome reaches the manager or onFinished.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log

import com.tuya.smart.sdk.api.IResultCallback

internal class RegisterFcmCallback(private val manager: TuyaManager, private val token: String) : IResultCallback {
    override fun onSuccess() {
        Log.e(manager.TAG, "registerDevice success token = $token")
    }

    override fun onError(code: String?, error: String?) {
        Log.e(manager.TAG, "registerDevice failed $code $error token = $token")
    }

}
