// Stand-in for the native LAN search library (com.zenlero.search.ZenleroLib): each scan answers with the devices of
// camsim.SimCameras, one JSON reply per device, then waits out the scan time unless stopped.
package com.zenlero.search;

import org.json.JSONException;
import org.json.JSONObject;

import camsim.SimCameras;

public class ZenleroLib {
    public interface ScanCallback {
        void onReply(String json);
    }

    private static volatile int scan;

    /** Blocks for up to timeoutMs; replies carry DEVICE_CONFIG.DEVICE_TYPE (1 recorder, 2 camera), DEVICE_IP_ADDR, DEVICE_MAC_ADDR. */
    public static void startScan(int timeoutMs, ScanCallback callback) {
        int me;
        synchronized (ZenleroLib.class) { me = ++scan; }
        long end = System.currentTimeMillis() + timeoutMs;
        for (SimCameras.Cam c : SimCameras.all()) {
            if (scan != me) return;
            try {
                callback.onReply(new JSONObject().put("DEVICE_CONFIG", new JSONObject().put("DEVICE_TYPE", c.channels > 1 ? 1 : 2))
                        .put("DEVICE_IP_ADDR", c.ip).put("DEVICE_MAC_ADDR", c.mac).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        while (scan == me && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void stopScan() {
        synchronized (ZenleroLib.class) { scan++; }
    }
}
