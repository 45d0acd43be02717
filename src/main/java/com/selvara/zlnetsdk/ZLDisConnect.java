/*
 * Callback that reports a disconnect status for a login handle, with the device's IP, port and
 * user value.
 */
package com.selvara.zlnetsdk;

public interface ZLDisConnect {
	public void onDisConnectStatus(int lLoginID,String pchDVRIP,int nDVRPort,int dwUser);
}
