// Stand-in for com.tuya.smart.android.device.builder.TuyaTimerBuilder (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.device.builder;

import com.tuya.smart.android.device.enums.TimerDeviceTypeEnum;

/** A timer to add or update: actions is {"dps":{...},"time":"HH:mm"}. */
public class TuyaTimerBuilder {
    public String devId, taskName, actions, loops, aliasName;
    public long timerId;
    public int status;
    public boolean appPush;

    public static class Builder {
        private final TuyaTimerBuilder t = new TuyaTimerBuilder();
        public Builder devId(String v) {
            t.devId = v;
            return this;
        }
        public Builder timerId(long v) {
            t.timerId = v;
            return this;
        }
        public Builder taskName(String v) {
            t.taskName = v;
            return this;
        }
        public Builder deviceType(TimerDeviceTypeEnum v) { return this; }
        public Builder actions(String v) {
            t.actions = v;
            return this;
        }
        public Builder loops(String v) {
            t.loops = v;
            return this;
        }
        public Builder aliasName(String v) {
            t.aliasName = v;
            return this;
        }
        public Builder status(int v) {
            t.status = v;
            return this;
        }
        public Builder appPush(boolean v) {
            t.appPush = v;
            return this;
        }
        public TuyaTimerBuilder build() { return t; }
    }
}
