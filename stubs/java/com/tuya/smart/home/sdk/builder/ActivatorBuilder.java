// Stand-in for com.tuya.smart.home.sdk.builder.ActivatorBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

/** Wi-Fi pairing (EZ or AP mode) of a device. */
public class ActivatorBuilder {
    public String token;
    public long timeOut;
    public ITuyaSmartActivatorListener listener;

    public ActivatorBuilder setSsid(String v) { return this; }
    public ActivatorBuilder setContext(Context v) { return this; }
    public ActivatorBuilder setPassword(String v) { return this; }
    public ActivatorBuilder setActivatorModel(ActivatorModelEnum v) { return this; }
    public ActivatorBuilder setTimeOut(long v) {
        timeOut = v;
        return this;
    }
    public ActivatorBuilder setToken(String v) {
        token = v;
        return this;
    }
    public ActivatorBuilder setListener(ITuyaSmartActivatorListener v) {
        listener = v;
        return this;
    }
}
