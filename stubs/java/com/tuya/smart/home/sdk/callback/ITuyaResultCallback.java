// Stand-in for com.tuya.smart.home.sdk.callback.ITuyaResultCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.callback;

public interface ITuyaResultCallback<T> {
    void onSuccess(T result);
    void onError(String errorCode, String errorMessage);
}
