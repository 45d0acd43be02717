package com.app.jagles.listener;

/**
 * Connection status of a JA device: 6 connected, 10 wrong user or password, 0 and 2 not connected.
 */
public interface ConnectStatusListener {
    void onStatus(long status, int arg1, int arg2, int arg3, String info);
}
