// Stand-in for the RS SDK's native JniHandler (com.example.glsurfaceviewdemo.JniHandler, its rs_* library calls and callback types):
// sessions with the RS devices of camsim.SimCameras; requests are JSON texts; results go to the added callbacks from the library's thread.
package com.example.glsurfaceviewdemo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import camsim.SimCameras;
import camsim.SimCameras.Cam;

public class JniHandler {
    /** Login states (constants, compared by identity). */
    public static final class JniHandlerConnectionState {
        public static final JniHandlerConnectionState CONNECTING = new JniHandlerConnectionState("CONNECTING"), CONNECTED = new JniHandlerConnectionState("CONNECTED"),
                FAILED = new JniHandlerConnectionState("FAILED"), WRONG_PASS = new JniHandlerConnectionState("WRONG_PASS");
        private final String name;
        private JniHandlerConnectionState(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    public interface JniHandlerConnectionCallback { void onConnect(JniHandlerConnectionState state, Object userData); }

    public interface JniHandlerDownloadCallback { void onDownload(int percent); }

    public interface JniHandlerOnRenderReady { void onReady(long surfaceId); }

    /** Times in epoch milliseconds; alarmType: 1 normal, 4 motion, 2 alarm record. */
    public interface JniHandlerSearchPlayback {
        void onFound(long begin, long end, int alarmType, long index);
    
        void onEnd();
    }

    private static final List<Object> callbacks = new CopyOnWriteArrayList<>();
    private static final Map<Long, Cam> logged = new ConcurrentHashMap<>();
    /** session: {device id, channel, start of playback in ms (0 live), started at (elapsed ms)}. */
    private static final Map<Long, long[]> sessions = new ConcurrentHashMap<>();
    private static final ExecutorService thread = Executors.newSingleThreadExecutor();
    private static long next = 1;

    public static void addCallback(Object cb) { if (!callbacks.contains(cb)) callbacks.add(cb); }
    public static void removeCallback(Object cb) { callbacks.remove(cb); }

    private static synchronized long id() { return next++; }

    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static long millis(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static long rs_create_device() { return id(); }

    public static void rs_destroy_device(long dev) { logged.remove(dev); }

    public static int rs_device_login(long dev, String param, Object userData) {
        JSONObject p = json(param);
        Cam c = SimCameras.find(SimCameras.RS, p.optString("ip or id"), p.optInt("media port"));
        thread.execute(() -> {
            JniHandlerConnectionState st = c == null ? JniHandlerConnectionState.FAILED
                    : c.auth(p.optString("user"), p.optString("password")) ? JniHandlerConnectionState.CONNECTED : JniHandlerConnectionState.WRONG_PASS;
            if (st == JniHandlerConnectionState.CONNECTED) logged.put(dev, c);
            for (Object cb : callbacks)
                if (cb instanceof JniHandlerConnectionCallback) {
                    ((JniHandlerConnectionCallback) cb).onConnect(JniHandlerConnectionState.CONNECTING, userData);
                    ((JniHandlerConnectionCallback) cb).onConnect(st, userData);
                }
        });
        return 0;
    }

    public static int rs_device_logout(long dev) { return logged.remove(dev) != null ? 0 : -1; }

    public static int rs_get_channel_number(long dev) {
        Cam c = logged.get(dev);
        return c == null ? 0 : c.channels;
    }

    public static boolean rs_has_ability(long dev, String param) {
        Cam c = logged.get(dev);
        return c != null && "true".equals(c.settings.get(json(param).optString("term")));
    }

    private static long start(long dev, int channel, long from) {
        Cam c = logged.get(dev);
        if (c == null || channel >= c.channels) return 0;
        long s = id();
        sessions.put(s, new long[]{dev, channel, from, android.os.SystemClock.elapsedRealtime()});
        thread.execute(() -> {
            for (Object cb : callbacks) if (cb instanceof JniHandlerOnRenderReady) ((JniHandlerOnRenderReady) cb).onReady(s);
        });
        return s;
    }

    public static long rs_start_preview(long dev, String param, Object userData) { return start(dev, json(param).optInt("channel"), 0); }

    public static long rs_start_remote_playback(long dev, String param, Object userData) {
        JSONObject p = json(param);
        Cam c = logged.get(dev);
        if (c == null || c.recordings(p.optInt("channel"), millis(p.optString("begin time")) / 1000, millis(p.optString("end time")) / 1000).isEmpty()) return 0;
        return start(dev, p.optInt("channel"), millis(p.optString("begin time")));
    }

    public static int rs_stop_preview(long s) { return sessions.remove(s) != null ? 0 : -1; }
    public static int rs_stop_playback(long s) { return rs_stop_preview(s); }

    /** The time shown by a session: now when live, the playback position otherwise. */
    public static long rs_get_current_time_millisecond(long s) {
        long[] ss = sessions.get(s);
        if (ss == null) return 0;
        return ss[2] == 0 ? System.currentTimeMillis() : ss[2] + android.os.SystemClock.elapsedRealtime() - ss[3];
    }

    private static int keep(long s, String key, String value) {
        long[] ss = sessions.get(s);
        Cam c = ss == null ? null : logged.get(ss[0]);
        if (c == null) return -1;
        c.settings.put(key + ss[1], value);
        return 0;
    }

    public static int rs_set_play_mode(long s, String param) { return keep(s, "playMode", param); }
    public static int rs_set_fishsye_mode(long s, int mode) { return keep(s, "fisheyeMode", String.valueOf(mode)); }
    public static int rs_open_sound(long s) { return keep(s, "sound", "on"); }
    public static int rs_close_sound(long s) { return keep(s, "sound", "off"); }
    public static int rs_stop_record(long s) { return keep(s, "record", ""); }

    private static int file(long s, String path) {
        if (sessions.get(s) == null || path == null) return -1;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 1, 0x67});
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Saves the picture shown; the simulated devices send a blank one (an empty picture file). */
    public static int rs_capture_picture(long s, String param) { return file(s, json(param).optString("picture name")); }

    public static int rs_start_record(long s, String param) {
        String path = json(param).optString("file name");
        return file(s, path) == 0 ? keep(s, "record", path) : -1;
    }

    private static int type(long t) { return t == 2 ? 4 : t == 3 ? 2 : 1; }

    public static int rs_search_record_by_day(long dev, String param, Object userData) {
        Cam c = logged.get(dev);
        if (c == null) return -1;
        JSONObject p = json(param);
        long mask = p.optLong("record type", 0xFFFFFFFFL);
        List<long[]> found = c.recordings(p.optInt("channel"), millis(p.optString("begin time")) / 1000, millis(p.optString("end time")) / 1000);
        thread.execute(() -> {
            for (Object cb : callbacks)
                if (cb instanceof JniHandlerSearchPlayback) {
                    for (long[] r : found)
                        if ((mask & type(r[3])) != 0)
                            ((JniHandlerSearchPlayback) cb).onFound(r[0] * 1000, r[1] * 1000, type(r[3]), c.recordings.indexOf(r));
                    ((JniHandlerSearchPlayback) cb).onEnd();
                }
        });
        return 0;
    }

    public static long rs_start_download_by_time(long dev, String param, Object userData) {
        Cam c = logged.get(dev);
        JSONObject p = json(param);
        if (c == null) return 0;
        long s = id();
        sessions.put(s, new long[]{dev, 0, millis(p.optString("begin time")), 0});
        int result = file(s, p.optString("file name"));
        thread.execute(() -> {
            for (Object cb : callbacks) if (cb instanceof JniHandlerDownloadCallback) ((JniHandlerDownloadCallback) cb).onDownload(result == 0 ? 100 : -1);
        });
        return s;
    }

    public static int rs_stop_download(long s) { return rs_stop_preview(s); }

    public static long rs_start_talk_to_channel(long dev, String param, Object userData) {
        Cam c = logged.get(dev);
        if (c == null) return 0;
        c.settings.put("talk" + json(param).optInt("channel"), "on");
        long s = id();
        sessions.put(s, new long[]{dev, json(param).optInt("channel"), 0, 0});
        return s;
    }

    public static int rs_stop_talk(long s) {
        keep(s, "talk", "off");
        return rs_stop_preview(s);
    }

    public static int rs_ptz_control(long dev, String param) {
        Cam c = logged.get(dev);
        if (c == null) return -1;
        c.settings.put("PTZ", param);
        return 0;
    }
}
