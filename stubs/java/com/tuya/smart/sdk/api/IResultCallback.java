// Stand-in for com.tuya.smart.sdk.api.IResultCallback (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onSuccess();
    void onError(String code, String error);
}
