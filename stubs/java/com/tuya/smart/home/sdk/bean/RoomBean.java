// Stand-in for com.tuya.smart.home.sdk.bean.RoomBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;
import java.util.ArrayList;
import java.util.List;

public class RoomBean {
    public long roomId;
    public long homeId;
    public String name;
    public String background = "";
    public List<DeviceBean> deviceList = new ArrayList<>();
}
