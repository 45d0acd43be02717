/*
 * Logs the logout outcome at error level, with code and message on failure; nothing else is done
 * with either result.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log

import com.tuya.smart.android.user.api.ILogoutCallback

class UnregisterFcmCallback(private val manager: TuyaManager) : ILogoutCallback {
    override fun onSuccess() {
        Log.e(manager.TAG, "logout onSuccess")
    }

    override fun onError(code: String?, error: String?) {
        Log.e(manager.TAG, "logout error $code $error")
    }

}
