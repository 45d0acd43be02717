// Stand-in for com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

public interface ITuyaHomeResultCallback {
    void onSuccess(HomeBean bean);
    void onError(String errorCode, String errorMsg);
}
