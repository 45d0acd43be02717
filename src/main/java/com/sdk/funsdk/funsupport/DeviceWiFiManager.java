package com.sdk.funsdk.funsupport;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi scan, looked up by network name.
 */
public class DeviceWiFiManager {
	private static DeviceWiFiManager mInstance;
	private final WifiManager mWifiManager;

	private DeviceWiFiManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized DeviceWiFiManager getInstance(Context context) {
		if (mInstance == null) mInstance = new DeviceWiFiManager(context);
		return mInstance;
	}

	/** The scan result of the network named ssid, or null if it was not seen. */
	public ScanResult getCurScanResult(String ssid) {
		if (ssid == null || mWifiManager == null) return null;
		for (ScanResult r : mWifiManager.getScanResults())
			if (ssid.equals(r.SSID)) return r;
		return null;
	}
}
