// Stand-in for com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.RoomBean;

public interface ITuyaRoomResultCallback {
    void onSuccess(RoomBean bean);
    void onError(String errorCode, String errorMsg);
}
