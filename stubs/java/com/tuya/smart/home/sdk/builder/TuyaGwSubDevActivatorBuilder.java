// Stand-in for com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.builder;

import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;

/** Pairing of a sub-device (e.g. Zigbee) through the gateway devId. */
public class TuyaGwSubDevActivatorBuilder {
    public String devId;
    public long timeOut;
    public ITuyaSmartActivatorListener listener;

    public TuyaGwSubDevActivatorBuilder setDevId(String v) {
        devId = v;
        return this;
    }
    public TuyaGwSubDevActivatorBuilder setTimeOut(long v) {
        timeOut = v;
        return this;
    }
    public TuyaGwSubDevActivatorBuilder setListener(ITuyaSmartActivatorListener v) {
        listener = v;
        return this;
    }
}
