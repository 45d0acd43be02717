// Stand-in for com.tuya.smart.home.sdk.bean.HomeBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.ArrayList;
import java.util.List;

public class HomeBean {
    public long homeId;
    public String name;
    public List<RoomBean> rooms = new ArrayList<>();
    public List<DeviceBean> deviceList = new ArrayList<>();
    /** Devices that other users share with this home's owner. */
    public List<DeviceBean> sharedDeviceList = new ArrayList<>();

    public long getHomeId() {
        return homeId;
    }
}
