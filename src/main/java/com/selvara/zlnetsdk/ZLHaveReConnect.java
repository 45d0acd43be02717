/*
 * Callback that reports a reconnect for a login handle, with the device's IP, port and user value.
 */
package com.selvara.zlnetsdk;

public interface ZLHaveReConnect {
	public void onReConnect(int lLoginID,String pchDVRIP,int nDVRPort,int dwUser);
}
