// Stand-in for com.tuya.smart.sdk.api.ITuyaActivator (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();
    void stop();
}
