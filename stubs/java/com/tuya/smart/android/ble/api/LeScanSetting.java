// Stand-in for com.tuya.smart.android.ble.api.LeScanSetting (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.ble.api;

public class LeScanSetting {
    public static class Builder {
        private final LeScanSetting s = new LeScanSetting();
        public Builder setTimeout(long v) { return this; }
        public Builder addScanType(ScanType v) { return this; }
        public LeScanSetting build() { return s; }
    }
}
