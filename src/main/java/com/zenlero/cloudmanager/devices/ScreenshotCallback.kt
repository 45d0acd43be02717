/*
 * Stores the operation's outcome in a shared reference the caller can read once the callback has
 * run.
 */
package com.zenlero.cloudmanager.devices

import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack
import kotlin.jvm.internal.Ref

internal class ScreenshotCallback(private val imagePath: Ref.ObjectRef<String>) :
    OperationDelegateCallBack {
    /**
     * On success the returned data string becomes the value.
     */
    override fun onSuccess(sessionId: Int, requestId: Int, data: String) {
        imagePath.element = data
    }

    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
        // On failure the value is set to an empty string.
        imagePath.element = ""
    }
}
