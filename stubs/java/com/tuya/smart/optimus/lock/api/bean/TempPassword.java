// Stand-in for com.tuya.smart.optimus.lock.api.bean.TempPassword (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api.bean;

public class TempPassword {
    public int id;
    public String name;
    public String password;
    public long effectiveTime;
    public long invalidTime;
    public long createTime;
    /** 3: valid. */
    public int status = 3;
}
