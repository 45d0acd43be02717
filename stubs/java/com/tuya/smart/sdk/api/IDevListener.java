// Stand-in for com.tuya.smart.sdk.api.IDevListener (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

/** Told of a device's changes: dps published, removal, rename, online state. */
public interface IDevListener {
    void onDpUpdate(String devId, String dpStr);
    void onRemoved(String devId);
    void onStatusChanged(String devId, boolean online);
    void onNetworkStatusChanged(String devId, boolean status);
    void onDevInfoUpdate(String devId);
}
