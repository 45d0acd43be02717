// Stand-in for com.tuya.smart.home.sdk.bean.SharedUserInfoBean (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.home.sdk.bean;

public class SharedUserInfoBean {
    public long memeberId;
    public long homeId;
    public String userName;
    public String remarkName;
}
