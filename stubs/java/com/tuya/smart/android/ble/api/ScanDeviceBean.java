// Stand-in for com.tuya.smart.android.ble.api.ScanDeviceBean (Tuya smart-home SDK): a device found by a BLE scan.
package com.tuya.smart.android.ble.api;

public class ScanDeviceBean {
    public String productId;
}
