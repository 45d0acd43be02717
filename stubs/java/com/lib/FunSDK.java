// Stand-in for the FunSDK native library (com.lib.FunSDK): answers from the simulated devices of camsim.SimCameras;
// results go to the registered IFunSDKResult on the main thread, as the library posts them.
package com.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.basic.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import camsim.SimCameras;
import camsim.SimCameras.Cam;

public class FunSDK {
    /** Error codes of the library: wrong user or password, and device not reached. */
    public static final int EE_PASSWORD_NOT_VALID = -11301, EE_USER_NOT_EXIST = -11302, EE_DVR_CONNECT_DEVICE_ERROR = -10005;

    private static final Map<Integer, IFunSDKResult> users = new ConcurrentHashMap<>();
    private static final Map<String, Cam> logged = new ConcurrentHashMap<>();
    private static final Map<Integer, Object[]> media = new ConcurrentHashMap<>();
    private static int next = 1;

    public static int Init(int param, byte[] initParam) { return 0; }
    public static void MyInitNetSDK() {}
    public static void MyUnInitNetSDK() { logged.clear(); }
    public static int SetFunStrAttr(int attr, String value) { return 0; }
    public static int SetFunIntAttr(int attr, int value) { return 0; }
    public static int SysInitLocal(String path) { return 0; }
    public static int XMCloundPlatformInit(String uuid, String key, String secret, int port) { return 0; }

    public static synchronized int RegUser(IFunSDKResult r) {
        users.put(next, r);
        return next++;
    }
    public static void UnRegUser(int user) { users.remove(user); }

    static void post(int user, int what, int arg1, int arg2, String str, byte[] data, int seq) {
        IFunSDKResult r = users.get(user);
        if (r == null) return;
        Message m = Message.obtain();
        m.what = what;
        m.arg1 = arg1;
        m.arg2 = arg2;
        MsgContent c = new MsgContent();
        c.sender = user;
        c.seq = seq;
        c.str = str;
        c.pData = data;
        new Handler(Looper.getMainLooper()).post(() -> r.OnFunSDKResult(m, c));
    }

    private static Cam cam(String sn) { return SimCameras.find(SimCameras.FUN, sn, 0); }

    public static int DevLogin(int user, String sn, String name, String pwd, int seq) {
        Cam c = cam(sn);
        int err = c == null ? EE_DVR_CONNECT_DEVICE_ERROR : !c.user.equals(name) ? EE_USER_NOT_EXIST : !c.password.equals(pwd) ? EE_PASSWORD_NOT_VALID : 0;
        if (err == 0) logged.put(sn, c);
        post(user, 5139, err, 0, sn, null, seq);
        return 0;
    }

    public static int DevLogout(int user, String sn, int seq) { return logged.remove(sn) != null ? 0 : -1; }

    public static int DevSearchDevice(int user, int type, int seq) {
        List<Cam> all = SimCameras.all();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n = 0;
        for (Cam c : all) if (c.sdk.equals(SimCameras.FUN)) {
            byte[] b = G.ObjToBytes(netCommon(c));
            out.write(b, 0, b.length);
            n++;
        }
        post(user, 5126, 0, n, null, out.toByteArray(), seq);
        return 0;
    }

    public static int DevPTZControl(int user, String sn, int channel, int cmd, int stop, int speed, int seq) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        c.settings.put("PTZ", channel + ":" + cmd + ":" + (stop == 1 ? "stop" : "move") + ":" + speed);
        return 1;
    }

    /** info: the query struct (channel, file type, start and end time of 6 ints each). */
    public static int DevFindFile(int user, String sn, byte[] info, int max, int timeout, int seq) {
        Cam c = logged.get(sn);
        if (c == null) {
            post(user, 5101, EE_DVR_CONNECT_DEVICE_ERROR, 0, sn, null, seq);
            return 0;
        }
        Query q = new Query();
        G.BytesToObj(q, info);
        long from = q.st_2_start.sec(), to = q.st_3_end.sec();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int n = 0;
        for (long[] r : c.recordings(q.st_0_channel, from, to)) {
            // file types of the library: 0 all, 1 alarm, 2 motion
            if (n == max || (q.st_1_type != 0 && r[3] != (q.st_1_type == 1 ? 3 : q.st_1_type))) continue;
            FileData f = new FileData();
            f.st_0_ch = (int) r[2];
            G.SetValue(f.st_2_sFileName, "ch" + r[2] + "_" + r[0] + ".h264");
            f.st_3_begin.set(r[0]);
            f.st_4_end.set(r[1]);
            byte[] b = G.ObjToBytes(f);
            out.write(b, 0, b.length);
            n++;
        }
        post(user, 5101, n, 0, sn, out.toByteArray(), seq);
        return 0;
    }

    public static int DevFindFileByTime(int user, String sn, byte[] info, int timeout, int seq) {
        return DevFindFile(user, sn, info, 1024, timeout, seq) == 0 ? 0 : -1;
    }

    public static int DevGetConfigByJson(int user, String sn, String command, int bufSize, int channel, int timeout, int seq) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        if (channel >= 0) command = command + ".[" + channel + "]";
        String v = c.settings.get(command);
        if ("SystemInfo".equals(command))
            v = "{\"DigChannel\":" + c.channels + ",\"VideoInChannel\":0,\"SerialNo\":\"" + c.id + "\",\"SoftWareVersion\":\""
                    + c.settings.getOrDefault("firmware", "V1.0.0") + "\",\"BuildTime\":\"" + c.settings.getOrDefault("firmwareDate", "2020-01-01 00:00:00") + "\"}";
        String json = "{\"Name\":\"" + command + "\",\"Ret\":100,\"" + command + "\":" + (v == null ? "{}" : v) + "}";
        post(user, 5128, 0, 0, sn, json.getBytes(), seq);
        return 0;
    }

    public static int DevSetConfigByJson(int user, String sn, String name, String json, int channel, int timeout, int seq) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        c.settings.put(channel >= 0 && !name.startsWith("ModifyPassword") ? name + ".[" + channel + "]" : name, json);
        if (name.startsWith("ModifyPassword")) {
            try {
                org.json.JSONObject o = new org.json.JSONObject(json);
                if (o.optString("PassWord").equals(c.password) || o.optString("PassWord").isEmpty()) c.password = o.optString("NewPassWord");
            } catch (org.json.JSONException e) { return -1; }
        }
        post(user, 5129, 0, 0, sn, null, seq);
        return 0;
    }

    public static int DevCheckUpgrade(int user, String sn, int seq) {
        post(user, 5125, cam(sn) == null ? EE_DVR_CONNECT_DEVICE_ERROR : 0, 0, sn, null, seq);
        return 0;
    }

    public static int DevStartUpgradeByFile(int user, String sn, String file, int seq) {
        Cam c = logged.get(sn);
        if (c == null || !new File(file).isFile()) return -1;
        post(user, 5119, 0, 0, sn, null, seq);
        post(user, 5120, 3, 100, sn, null, seq);
        c.settings.put("firmware", new File(file).getName());
        post(user, 5120, 10, 0, sn, null, seq);
        return 0;
    }

    /** Reports the first simulated device not yet logged in as the one that joined the network. */
    public static int DevStartAPConfig(int user, int type, String ssid, String pwd, String authen, String encryp, int ip, int port, String mac, int timeout) {
        for (Cam c : SimCameras.all())
            if (c.sdk.equals(SimCameras.FUN) && !logged.containsValue(c)) {
                c.settings.put("WifiSSID", ssid);
                post(user, 5106, 0, 0, null, G.ObjToBytes(netCommon(c)), 0);
                return 0;
            }
        return 0;
    }

    public static void DevStopAPConfig() {}

    public static int DevStarTalk(int user, String sn, int a, int b, int seq) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        c.settings.put("talk", "on");
        return handle(c, sn, "talk");
    }

    public static void DevStopTalk(int talk) {
        Object[] m = media.remove(talk);
        if (m != null) ((Cam) m[0]).settings.put("talk", "off");
    }

    public static int DevSendTalkData(String sn, byte[] data, int len) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        c.log.add("talk " + len);
        return 0;
    }

    /** Writes the recording asked for to path (the simulated devices keep no picture: a file of the stream header only). */
    public static int DevDowonLoadByTime(int user, String sn, byte[] info, String path, int seq) {
        Cam c = logged.get(sn);
        if (c == null) return -1;
        Query q = new Query();
        G.BytesToObj(q, info);
        if (c.recordings(q.st_0_channel, q.st_2_start.sec(), q.st_3_end.sec()).isEmpty()) return -1;
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 1, 0x67});
        } catch (IOException e) {
            return -1;
        }
        int h = handle(c, sn, path);
        post(user, 5116, 0, 0, sn, null, seq);
        post(user, 5118, 100, 100, sn, null, seq);
        post(user, 5117, 0, 0, sn, null, seq);
        return h;
    }

    public static void DevStopDownLoad(int id) { media.remove(id); }

    // media: live and recorded video of a logged-in device, shown blank

    private static synchronized int handle(Cam c, String sn, String what) {
        media.put(next, new Object[]{c, sn, what});
        return next++;
    }

    /** Starts live video; a negative result is the error. */
    public static int MediaRealPlay(String sn, int channel, int stream) {
        Cam c = logged.get(sn);
        if (c == null) c = cam(sn);
        if (c == null) return EE_DVR_CONNECT_DEVICE_ERROR;
        if (channel >= c.channels) return -1;
        c.log.add("live " + channel + " " + stream);
        return handle(c, sn, "live " + channel + " " + stream);
    }

    /** Starts playback of what the device recorded between from and to (epoch seconds); -1 if nothing was recorded. */
    public static int MediaNetRecordPlayByTime(String sn, int from, int to, int channel, int type) {
        Cam c = logged.get(sn);
        if (c == null) c = cam(sn);
        if (c == null) return EE_DVR_CONNECT_DEVICE_ERROR;
        if (c.recordings(channel, from, to).isEmpty()) return -1;
        c.log.add("playback " + channel + " " + from);
        return handle(c, sn, "playback " + channel + " " + from);
    }

    public static int MediaStop(int h) { return media.remove(h) != null ? 0 : -1; }

    /** "recordTo" with a path records the stream there; with "" it stops and writes the clip of the (blank) stream. */
    public static int MediaSet(int h, String key, String value) {
        Object[] m = media.get(h);
        if (m == null) return -1;
        String was = ((Cam) m[0]).settings.put(key, value);
        if (key.equals("recordTo") && value.isEmpty() && was != null && !was.isEmpty()) {
            try (FileOutputStream out = new FileOutputStream(was)) {
                out.write(new byte[]{0, 0, 0, 1, 0x67});
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    static class T6 {
        public int st_0_year, st_1_month, st_2_day, st_3_hour, st_4_minute, st_5_second;
        long sec() {
            Calendar k = Calendar.getInstance();
            k.set(st_0_year, st_1_month - 1, st_2_day, st_3_hour, st_4_minute, st_5_second);
            return k.getTimeInMillis() / 1000;
        }
    }

    static class T7 {
        public int st_0_year, st_1_month, st_2_day, st_3_wday, st_4_hour, st_5_minute, st_6_second;
        void set(long sec) {
            Calendar k = Calendar.getInstance();
            k.setTimeInMillis(sec * 1000);
            st_0_year = k.get(Calendar.YEAR);
            st_1_month = k.get(Calendar.MONTH) + 1;
            st_2_day = k.get(Calendar.DAY_OF_MONTH);
            st_3_wday = k.get(Calendar.DAY_OF_WEEK) - 1;
            st_4_hour = k.get(Calendar.HOUR_OF_DAY);
            st_5_minute = k.get(Calendar.MINUTE);
            st_6_second = k.get(Calendar.SECOND);
        }
    }

    static class Query {
        public int st_0_channel, st_1_type;
        public T6 st_2_start = new T6(), st_3_end = new T6();
    }

    static class FileData {
        public int st_0_ch, st_1_size;
        public byte[] st_2_sFileName = new byte[108];
        public T7 st_3_begin = new T7(), st_4_end = new T7();
    }

    static class NetCommon {
        public byte[] st_00_HostName = new byte[64], st_01_HostIP = new byte[4];
        public int st_05_TCPPort;
        public byte[] st_13_sMac = new byte[32], st_14_sSn = new byte[64];
    }

    private static NetCommon netCommon(Cam c) {
        NetCommon n = new NetCommon();
        G.SetValue(n.st_00_HostName, c.id);
        String[] p = c.ip.split("\\.");
        for (int i = 0; i < 4 && p.length == 4; i++) n.st_01_HostIP[i] = (byte) Integer.parseInt(p[i]);
        n.st_05_TCPPort = c.port;
        G.SetValue(n.st_13_sMac, c.mac);
        G.SetValue(n.st_14_sSn, c.id);
        return n;
    }
}
