// Stand-in for com.tuya.smart.android.user.api.ILogoutCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();
    void onError(String errorCode, String errorMsg);
}
