package com.sdk.funsdk.funsupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi passwords given during quick config, by network name, for this run.
 */
public class FunWifiPassword {
	private static final FunWifiPassword mInstance = new FunWifiPassword();
	private final Map<String, String> mPasswords = new HashMap<>();

	public static FunWifiPassword getInstance() {
		return mInstance;
	}

	public synchronized void saveWifiPassword(String ssid, String password) {
		mPasswords.put(ssid, password);
	}

	public synchronized String getPassword(String ssid) {
		return mPasswords.get(ssid);
	}
}
