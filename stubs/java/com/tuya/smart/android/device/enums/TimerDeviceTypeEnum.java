// Stand-in for com.tuya.smart.android.device.enums.TimerDeviceTypeEnum (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.device.enums;

public enum TimerDeviceTypeEnum { DEVICE }
