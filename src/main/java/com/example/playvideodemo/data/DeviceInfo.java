package com.example.playvideodemo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One device SCDevice logged in to, with the channels it shows.
 */
public class DeviceInfo {
    private final int dvrId;
    private final String ip;
    private final List<PlayVideoData> playVideoDataList = new ArrayList<>();

    public DeviceInfo(int dvrId, String ip) {
        this.dvrId = dvrId;
        this.ip = ip;
    }

    public int getDvrId() {
        return dvrId;
    }

    public String getIp() {
        return ip;
    }

    public List<PlayVideoData> getPlayVideoDataList() {
        return playVideoDataList;
    }
}
