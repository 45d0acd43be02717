// Stand-in for com.tuya.smart.sdk.api.ITuyaActivatorGetToken (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

public interface ITuyaActivatorGetToken {
    void onSuccess(String token);
    void onFailure(String errorCode, String errorMsg);
}
