// Stand-in for com.tuya.smart.sdk.api.ITuyaSmartActivatorListener (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaSmartActivatorListener {
    void onError(String errorCode, String errorMsg);
    void onActiveSuccess(DeviceBean devResp);
    void onStep(String step, Object data);
}
