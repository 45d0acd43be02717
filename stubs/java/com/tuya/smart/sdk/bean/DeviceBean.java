// Stand-in for com.tuya.smart.sdk.bean.DeviceBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean;

import java.util.HashMap;
import java.util.Map;

public class DeviceBean {
    public String devId;
    public String name;
    public String productId;
    public String category;
    /** The gateway's devId for a sub-device, else null. */
    public String parentId;
    public Boolean isOnline = true;
    public Map<String, Object> dps = new HashMap<>();
    public Map<String, String> dpName = new HashMap<>();

    @Override public String toString() { return "DeviceBean{" + devId + ", " + name + ", " + productId + ", " + dps + "}"; }
}
