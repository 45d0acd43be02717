// Stand-in for com.tuya.smart.optimus.lock.api.ITuyaLockManager (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api;

public interface ITuyaLockManager {
    ITuyaWifiLock getWifiLock(String devId);
}
