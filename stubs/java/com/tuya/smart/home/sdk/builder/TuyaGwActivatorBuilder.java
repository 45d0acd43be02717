// Stand-in for com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.builder;

import android.content.Context;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;

/** Pairing of a wired gateway found by the searcher. */
public class TuyaGwActivatorBuilder {
    public String token;
    public long timeOut;
    public HgwBean hgwBean;
    public ITuyaSmartActivatorListener listener;

    public TuyaGwActivatorBuilder setToken(String v) {
        token = v;
        return this;
    }
    public TuyaGwActivatorBuilder setTimeOut(long v) {
        timeOut = v;
        return this;
    }
    public TuyaGwActivatorBuilder setContext(Context v) { return this; }
    public TuyaGwActivatorBuilder setHgwBean(HgwBean v) {
        hgwBean = v;
        return this;
    }
    public TuyaGwActivatorBuilder setListener(ITuyaSmartActivatorListener v) {
        listener = v;
        return this;
    }
}
