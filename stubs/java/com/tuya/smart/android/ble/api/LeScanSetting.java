// Stand-in for com.tuya.smart.android.ble.api.LeScanSetting (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.ble.api;

import java.util.ArrayList;
import java.util.List;

public class LeScanSetting {
    public long timeout;
    public List<ScanType> scanTypes = new ArrayList<>();

    public static class Builder {
        private final LeScanSetting s = new LeScanSetting();
        public Builder setTimeout(long v) { s.timeout = v; return this; }
        public Builder addScanType(ScanType v) { s.scanTypes.add(v); return this; }
        public LeScanSetting build() { return s; }
    }
}
