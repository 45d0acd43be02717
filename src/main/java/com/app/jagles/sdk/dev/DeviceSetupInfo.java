package com.app.jagles.sdk.dev;

import com.app.jagles.connect.JAConnector;

/** The device being added and how its setup went. */
public class DeviceSetupInfo {
    private final String deviceId, address, user;
    private String password;
    private final int deviceType;
    private int channelCount, code;
    private final StringBuilder test = new StringBuilder();

    public DeviceSetupInfo(String deviceId, String address, String user, String password, int deviceType) {
        this.deviceId = deviceId;
        this.address = address;
        this.user = user;
        this.password = password;
        this.deviceType = deviceType;
    }

    /** Logs in to the device under its id; returns the JAConnector state. */
    public int login() {
        int state = JAConnector.connect(deviceId, address, user, password);
        test.append(test.length() == 0 ? "" : ",").append(DeviceSetupTag.CONNECT_DEVICE).append('=').append(state);
        if (state == JAConnector.STATE_CONNECTED) {
            channelCount = JAConnector.device(deviceId).channels;
            code = 0;
        } else {
            code = state;
        }
        return state;
    }

    public void setPassword(String password) { this.password = password; }

    public String getDeviceId() { return deviceId; }

    public int getChannelCount() { return channelCount; }

    public int getDeviceType() { return deviceType; }

    /** The steps run and what each answered, e.g. "CONNECT_DEVICE=10,CONNECT_DEVICE=6". */
    public String getTestStr() { return test.toString(); }

    /** The answer of the last failed login (a JAConnector state), 0 once logged in. */
    public int getCode() { return code; }
}
