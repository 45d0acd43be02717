// Stand-in for com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.camera.camerasdk.typlayer.callback;

public interface OperationDelegateCallBack {
    void onSuccess(int sessionId, int requestId, String data);
    void onFailure(int sessionId, int requestId, int errCode);
}
