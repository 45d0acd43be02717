// Stand-in for com.tuya.smart.optimus.lock.api.TempPasswordBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api;

public class TempPasswordBuilder {
    public String name, password;
    public long effectiveTime, invalidTime;

    public TempPasswordBuilder name(String v) {
        name = v;
        return this;
    }
    public TempPasswordBuilder password(String v) {
        password = v;
        return this;
    }
    public TempPasswordBuilder effectiveTime(long v) {
        effectiveTime = v;
        return this;
    }
    public TempPasswordBuilder invalidTime(long v) {
        invalidTime = v;
        return this;
    }
}
