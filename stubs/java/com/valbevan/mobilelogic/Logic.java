// Stand-in for the VSS SDK's native Logic library (com.valbevan.mobilelogic.Logic): sessions with the ZENO devices of camsim.SimCameras;
// callbacks come from the library's own thread, as the native one sends them.
package com.valbevan.mobilelogic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import camsim.SimCameras;
import camsim.SimCameras.Cam;

public class Logic {
    /** Errors: -1 device not reached, -3 wrong user, -4 wrong password. */
    public static final int ERR_CONNECT = -1, ERR_USER = -3, ERR_PASSWORD = -4;
    public static final int FRAME_W = 352, FRAME_H = 288;

    private static final Logic INSTANCE = new Logic();
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Map<Integer, Cam> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, LOGIC_DEVICE_STATE> answers = new ConcurrentHashMap<>(); // logins not yet answered
    private LogicRealPlayListener realPlay;
    private LogicPlayBackListener playBack;
    private LogicListener listener;
    private int next = 1;

    public static Logic instance() { return INSTANCE; }

    public int init(LOGIC_INIT_PARAM param) { return 0; }

    public void setRealPlayListener(LogicRealPlayListener l) { realPlay = l; }
    public void setPlayBackListener(LogicPlayBackListener l) { playBack = l; }
    public void setListener(LogicListener l) { listener = l; }

    public synchronized int loginDevice(LOGIC_DEVICE_LOGIN_PARAM p) {
        int did = next++;
        Cam c = SimCameras.find(SimCameras.ZENO, p.getIp(), p.getPort());
        int err = c == null ? ERR_CONNECT : !c.user.equals(p.getUser()) ? ERR_USER : !c.password.equals(p.getPwd()) ? ERR_PASSWORD : 0;
        if (err == 0) sessions.put(did, c);
        LOGIC_DEVICE_STATE st = new LOGIC_DEVICE_STATE();
        st.setError(err);
        answers.put(did, st);
        return did;
    }

    /** The device's answer to the login comes while its caller waits: its state goes to the listener on the library's thread, then this returns true if the device accepted it. */
    public boolean waitDeviceLogin(int did, int timeoutMs) {
        LOGIC_DEVICE_STATE st = answers.remove(did);
        try {
            if (st != null) thread.submit(() -> {
                if (listener != null) listener.onDeviceStateChange(did, st);
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
        return sessions.containsKey(did);
    }

    public int logoutDevice(int did) { return sessions.remove(did) != null ? 0 : -1; }

    public int startRealPlay(int did, int channel, int stream, boolean decode) {
        Cam c = sessions.get(did);
        if (c == null || channel >= c.channels) return -1;
        c.settings.put("live" + channel, String.valueOf(stream));
        thread.execute(() -> {
            if (realPlay == null) return;
            LOGIC_REALPLAY_STATE st = new LOGIC_REALPLAY_STATE();
            st.setState(1);
            realPlay.onRealPlayStateChange(did, channel, stream, st);
            byte[][] yuv = blank();
            realPlay.onRealPlayVideo(did, channel, stream, frame(), new byte[]{0, 0, 0, 1, 0x65});
            if (decode) realPlay.onRealPlayDecoderYUV(did, channel, stream, frame(), yuv[0], yuv[1], yuv[2]);
        });
        return 0;
    }

    public int stopRealPlay(int did, int channel, int stream) {
        Cam c = sessions.get(did);
        return c != null && c.settings.remove("live" + channel) != null ? 0 : -1;
    }

    /** Reports the recordings kept between from and to; param comes back as given. */
    public int queryRecord(int did, int channel, int stream, LOGIC_TIME from, LOGIC_TIME to, int param) {
        Cam c = sessions.get(did);
        if (c == null) return -1;
        ArrayList<LOGIC_RECORD_INFO> out = new ArrayList<>();
        for (long[] r : c.recordings(channel, sec(from), sec(to))) {
            LOGIC_RECORD_INFO i = new LOGIC_RECORD_INFO();
            i.setStart(time(r[0]));
            i.setEnd(time(r[1]));
            i.setType((int) r[3]);
            out.add(i);
        }
        thread.execute(() -> {
            if (playBack != null) playBack.onQueryRecord(did, channel, stream, out, param);
        });
        return 0;
    }

    public int startPlayBack(int did, int channel, int stream, LOGIC_TIME start, LOGIC_TIME end, List<LOGIC_RECORD_INFO> records, boolean decode) {
        Cam c = sessions.get(did);
        if (c == null || records == null || records.isEmpty()) return -1;
        c.settings.put("playback" + channel, String.valueOf(sec(start)));
        seekPlayBack(did, channel, stream, start);
        return 0;
    }

    public int seekPlayBack(int did, int channel, int stream, LOGIC_TIME pos) {
        Cam c = sessions.get(did);
        if (c == null || !c.settings.containsKey("playback" + channel)) return -1;
        c.settings.put("playback" + channel, String.valueOf(sec(pos)));
        thread.execute(() -> {
            if (playBack == null) return;
            byte[][] yuv = blank();
            playBack.onPlayBackVideo(did, channel, stream, pos, frame(), new byte[]{0, 0, 0, 1, 0x65});
            playBack.onPlayBackDecoderYUV(did, channel, stream, pos, frame(), yuv[0], yuv[1], yuv[2]);
        });
        return 0;
    }

    /** cmd: 0 resume, 1 pause, 4 play, others the speed. */
    public int controlPlayBack(int did, int channel, int stream, int cmd) {
        Cam c = sessions.get(did);
        if (c == null) return -1;
        c.settings.put("playbackControl" + channel, String.valueOf(cmd));
        return 0;
    }

    public int stopPlayBack(int did, int channel, int stream) {
        Cam c = sessions.get(did);
        return c != null && c.settings.remove("playback" + channel) != null ? 0 : -1;
    }

    public int forceIframe(int did, int channel, int stream) { return sessions.containsKey(did) ? 0 : -1; }

    public int ptzControl(int did, int channel, int move, int speed, boolean start) {
        Cam c = sessions.get(did);
        if (c == null) return -1;
        c.settings.put("PTZ", channel + ":" + move + ":" + speed + ":" + (start ? "move" : "stop"));
        return 0;
    }

    /** YUV 4:2:0 planes to RGBA bytes (BT.601). */
    public byte[] yuv2rgb32(byte[] y, byte[] u, byte[] v, int w, int h) {
        byte[] out = new byte[w * h * 4];
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int Y = (y[j * w + i] & 0xff) - 16, k = (j / 2) * (w / 2) + i / 2;
                int U = (u[k] & 0xff) - 128, V = (v[k] & 0xff) - 128, o = (j * w + i) * 4;
                out[o] = clip(1.164 * Y + 1.596 * V);
                out[o + 1] = clip(1.164 * Y - 0.392 * U - 0.813 * V);
                out[o + 2] = clip(1.164 * Y + 2.017 * U);
                out[o + 3] = (byte) 255;
            }
        return out;
    }

    private static byte clip(double d) { return (byte) Math.max(0, Math.min(255, (int) d)); }

    private static LOGIC_VFRAME_INFO frame() {
        LOGIC_VFRAME_INFO f = new LOGIC_VFRAME_INFO();
        f.setWidth(FRAME_W);
        f.setHeight(FRAME_H);
        f.setFps(25);
        f.setEncodeType(0);
        return f;
    }

    /** A black picture. */
    private static byte[][] blank() {
        byte[] y = new byte[FRAME_W * FRAME_H], u = new byte[y.length / 4], v = new byte[y.length / 4];
        java.util.Arrays.fill(y, (byte) 16);
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        return new byte[][]{y, u, v};
    }

    private static long sec(LOGIC_TIME t) {
        Calendar k = Calendar.getInstance();
        k.set(t.getYear(), t.getMonth() - 1, t.getDay(), t.getHour(), t.getMinute(), t.getSecond());
        return k.getTimeInMillis() / 1000;
    }

    private static LOGIC_TIME time(long sec) {
        Calendar k = Calendar.getInstance();
        k.setTimeInMillis(sec * 1000);
        LOGIC_TIME t = new LOGIC_TIME();
        t.setYear(k.get(Calendar.YEAR));
        t.setMonth(k.get(Calendar.MONTH) + 1);
        t.setDay(k.get(Calendar.DAY_OF_MONTH));
        t.setHour(k.get(Calendar.HOUR_OF_DAY));
        t.setMinute(k.get(Calendar.MINUTE));
        t.setSecond(k.get(Calendar.SECOND));
        return t;
    }
}
