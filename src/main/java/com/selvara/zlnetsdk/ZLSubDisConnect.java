/*
 * Callback set with ZLNET_SetSubconnCallBack that reports a connection status, with the IP and
 * port passed as ints.
 */
package com.selvara.zlnetsdk;

public interface ZLSubDisConnect {
    void onDisConnect(int deviceHandle, boolean onlineStatus, int ip, int port, int dwUser);
}
