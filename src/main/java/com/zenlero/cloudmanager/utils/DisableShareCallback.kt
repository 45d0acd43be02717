/*
 * Reports a share-removal request's outcome through manager.onFinished: true on success, false on
 * any error, nothing when onFinished is null.
 */
package com.zenlero.cloudmanager.utils

import com.tuya.smart.sdk.api.IResultCallback

internal class DisableShareCallback(private val manager: TuyaManager) : IResultCallback {
    override fun onSuccess() {
        manager.onFinished?.finished(true)
    }

    override fun onError(code: String?, error: String?) {
        manager.onFinished?.finished(false)
    }
}
