// Stand-in for com.tuya.smart.sdk.bean.Timer (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean;

/** A timer of a device: at time (HH:mm) on loops (7 chars, Sunday first), it publishes value (a dps JSON). */
public class Timer {
    public String timerId = "";
    public String time = "";
    public String loops = "0000000";
    public String value = "";
    public String remark = "";
    public String date = "";
    public String dpId = "";
    public int status = 1;
    public boolean isAppPush;
    public boolean isOpen = true;
}
