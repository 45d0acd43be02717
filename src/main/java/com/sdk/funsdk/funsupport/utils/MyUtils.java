package com.sdk.funsdk.funsupport.utils;

public class MyUtils {
	/** Address as stored by DhcpInfo (lowest byte first), e.g. 0x0101A8C0 gives 192.168.1.1. */
	public static String formatIpAddress(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	/** From ScanResult.capabilities: 0 open, 1 WEP, 2 WPA, 3 WPA2. */
	public static int getEncrypPasswordType(String capabilities) {
		if (capabilities == null) return 0;
		if (capabilities.contains("WPA2") || capabilities.contains("RSN")) return 3;
		if (capabilities.contains("WPA")) return 2;
		if (capabilities.contains("WEP")) return 1;
		return 0;
	}
}
