// Stand-in for the JAGLES SDK's native connector (com.app.jagles.connect.JAConnector): the device sessions of the JA devices in
// camsim.SimCameras, shared by every JAGLDisplay, and the talk (audio call) to a device.
package com.app.jagles.connect;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import camsim.SimCameras;
import camsim.SimCameras.Cam;

public class JAConnector {
    /** Connection states the SDK reports. */
    public static final int STATE_CONNECTED = 6, STATE_AUTH_FAIL = 10, STATE_TIMEOUT = 11;

    private static final Map<String, Cam> sessions = new ConcurrentHashMap<>();
    public static void initialize(Context context) {}

    /** Logs in to the device at address ("ip:port" or id) under key; returns the state. */
    public static int connect(String key, String address, String user, String password) {
        Cam c = SimCameras.find(SimCameras.JA, address, 0);
        if (c == null) return STATE_TIMEOUT;
        if (!c.auth(user, password)) return STATE_AUTH_FAIL;
        sessions.put(key, c);
        return STATE_CONNECTED;
    }

    public static void disconnect(String key) { sessions.remove(key); }

    public static Cam device(String key) { return sessions.get(key); }

    public static int callDeviceAudio(String key, int channel, int index) {
        Cam c = sessions.get(key);
        if (c == null) return -1;
        c.settings.put("talk" + channel, "on");
        return channel + 1;
    }

    public static void handUpDeviceAudio(String key, int index) {
        Cam c = sessions.get(key);
        if (c != null) c.settings.keySet().removeIf(k -> k.startsWith("talk"));
    }

    public static int sendAudioPacket(String key, byte[] data, int len, int ms, String codec, int rate, int bits, int channels, int a, int index) {
        Cam c = sessions.get(key);
        if (c == null) return -1;
        c.log.add("talk " + codec + " " + len);
        return 0;
    }
}
