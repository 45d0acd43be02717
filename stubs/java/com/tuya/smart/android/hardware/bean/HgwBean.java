// Stand-in for com.tuya.smart.android.hardware.bean.HgwBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.hardware.bean;

/** A gateway found on the LAN, waiting to be paired. */
public class HgwBean {
    public String gwId;
    public String ip;
    public String productKey;
}
