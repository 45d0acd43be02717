// Stand-in for com.tuya.smart.android.ble.api.ScanType (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.ble.api;

public enum ScanType { SINGLE }
