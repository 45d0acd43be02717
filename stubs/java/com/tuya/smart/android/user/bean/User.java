// Stand-in for com.tuya.smart.android.user.bean.User (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.user.bean;

public class User {
    public String username;
}
