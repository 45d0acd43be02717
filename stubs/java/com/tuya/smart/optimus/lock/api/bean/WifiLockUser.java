// Stand-in for com.tuya.smart.optimus.lock.api.bean.WifiLockUser (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api.bean;

public class WifiLockUser {
    public String userName;
}
