// Stand-in for com.tuya.smart.home.sdk.constant.TimerUpdateEnum (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.constant;

public enum TimerUpdateEnum { DELETE }
