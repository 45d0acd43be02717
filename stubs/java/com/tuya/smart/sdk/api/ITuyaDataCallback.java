// Stand-in for com.tuya.smart.sdk.api.ITuyaDataCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

public interface ITuyaDataCallback<T> {
    void onSuccess(T result);
    void onError(String errorCode, String errorMessage);
}
