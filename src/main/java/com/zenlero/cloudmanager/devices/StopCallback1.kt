/*
 * An operation callback that takes no action when the operation succeeds or fails.
 */
package com.zenlero.cloudmanager.devices

import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack

class StopCallback1 : OperationDelegateCallBack {
    override fun onSuccess(sessionId: Int, requestId: Int, data: String?) {
    }

    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
    }
}
