package com.example.playvideodemo.data;

import java.io.Serializable;

/**
 * Status of one remote channel, filled by SCDevice.
 */
public class RemoteChnStatusRptData implements Serializable {
    private DevChnInfoData chnInfo = new DevChnInfoData();

    public DevChnInfoData getChnInfo() {
        return chnInfo;
    }
}
