/*
 * Callback that receives a heartbeat count, a device serial number, and the local IP and port.
 */
package com.selvara.zlnetsdk;

public interface ZLIDVRHeartBeat {
	public void onHeartBeat(int nHearbeatCount, String szIDVRSerialnum, String strLocalIP, int nLocalPort);
}
