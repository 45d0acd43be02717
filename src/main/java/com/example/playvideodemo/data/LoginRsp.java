package com.example.playvideodemo.data;

import java.io.Serializable;

/**
 * The device's answer to a login, filled by SCDevice.
 */
public class LoginRsp implements Serializable {
    private int channelNum;
    private long devType;

    public int getChannelNum() {
        return channelNum;
    }

    public long getDevType() {
        return devType;
    }
}
