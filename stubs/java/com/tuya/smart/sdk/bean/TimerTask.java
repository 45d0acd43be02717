// Stand-in for com.tuya.smart.sdk.bean.TimerTask (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean;

import java.util.ArrayList;
import java.util.List;

public class TimerTask {
    public String taskName;
    public List<Timer> timerList = new ArrayList<>();
}
