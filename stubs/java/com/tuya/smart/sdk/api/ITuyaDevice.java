// Stand-in for com.tuya.smart.sdk.api.ITuyaDevice (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void registerDevListener(IDevListener listener);
    void unRegisterDevListener();
    void publishDps(String dps, IResultCallback callback);
    void removeDevice(IResultCallback callback);
    void renameDevice(String name, IResultCallback callback);
}
