// Stand-in for com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaSmartCameraActivatorListener {
    void onQRCodeSuccess(String qrcodeUrl);
    void onError(String errorCode, String errorMsg);
    void onActiveSuccess(DeviceBean devResp);
}
