// Stand-in for com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;

/** QR-code pairing of a camera. */
public class TuyaCameraActivatorBuilder {
    public String ssid, password, token;
    public ITuyaSmartCameraActivatorListener listener;

    public TuyaCameraActivatorBuilder setContext(Context v) { return this; }
    public TuyaCameraActivatorBuilder setSsid(String v) {
        ssid = v;
        return this;
    }
    public TuyaCameraActivatorBuilder setPassword(String v) {
        password = v;
        return this;
    }
    public TuyaCameraActivatorBuilder setToken(String v) {
        token = v;
        return this;
    }
    public TuyaCameraActivatorBuilder setListener(ITuyaSmartCameraActivatorListener v) {
        listener = v;
        return this;
    }
}
