// Stand-in for com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.bean.message;

/** A do-not-disturb preset: startTime-endTime (HH:mm) on loops, for devIds (a JSON array). */
public class DeviceAlarmNotDisturbVO {
    public long id;
    public String startTime;
    public String endTime;
    public String loops;
    public String devIds;
    public String timezone = java.util.TimeZone.getDefault().getID();
    public String timezoneId = timezone;
    public boolean isAllDevIds;
}
