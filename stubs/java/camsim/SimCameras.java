// Stand-in for the cameras and recorders behind the native camera SDKs (FunSDK, JAGLES, VSS Logic and ZLNet for ZENO devices,
// RS JniHandler, ZenleroPlayer, ZenleroLib LAN scan): a registry of simulated devices that a run or a test fills.
package camsim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimCameras {
    /** SDK kinds a simulated device answers to. */
    public static final String FUN = "FUN", JA = "WIFIKIT", ZENO = "ZENO", RS = "RS";

    public static final class Cam {
        public final String sdk, id, ip, mac;
        public final int port, channels;
        public volatile String user, password;
        /** Recordings kept on the device: {startSec, endSec, channel, type (1 regular, 2 motion, 3 alarm)}. */
        public final List<long[]> recordings = new CopyOnWriteArrayList<>();
        /** Settings as they were last set (JSON text or plain values by name); PTZ, talk and firmware calls are logged here too. */
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        public final List<String> log = new CopyOnWriteArrayList<>();

        Cam(String sdk, String id, String ip, int port, String user, String password, int channels, String mac) {
            this.sdk = sdk;
            this.id = id;
            this.ip = ip;
            this.port = port;
            this.user = user;
            this.password = password;
            this.channels = channels;
            this.mac = mac;
        }

        public boolean auth(String u, String p) {
            return user.equals(u == null ? "" : u) && password.equals(p == null ? "" : p);
        }

        public Cam record(long startSec, long endSec, int channel, int type) {
            recordings.add(new long[]{startSec, endSec, channel, type});
            return this;
        }

        /** Recordings of a channel (-1: any) that overlap [fromSec, toSec]. */
        public List<long[]> recordings(int channel, long fromSec, long toSec) {
            List<long[]> out = new ArrayList<>();
            for (long[] r : recordings)
                if ((channel < 0 || r[2] == channel) && r[1] >= fromSec && r[0] <= toSec) out.add(r);
            return out;
        }
    }

    private static final List<Cam> cams = new CopyOnWriteArrayList<>();

    private SimCameras() {}

    public static Cam add(String sdk, String id, String ip, int port, String user, String password, int channels) {
        String mac = String.format("00:12:%02X:%02X:%02X:%02X", cams.size(), port & 0xff, channels, (ip + id).hashCode() & 0xff);
        Cam c = new Cam(sdk, id, ip, port, user, password, channels, mac);
        cams.add(c);
        return c;
    }

    public static void clear() { cams.clear(); }

    public static List<Cam> all() { return cams; }

    /** The device of this SDK at host ("ip", "ip:port" or cloud id); port 0 or below matches any port. */
    public static Cam find(String sdk, String host, int port) {
        if (host == null) return null;
        int c = host.lastIndexOf(':');
        if (c > 0 && port <= 0) {
            try {
                port = Integer.parseInt(host.substring(c + 1));
                host = host.substring(0, c);
            } catch (NumberFormatException e) {
                // not ip:port
            }
        } else if (c > 0) host = host.substring(0, c);
        for (Cam cam : cams)
            if (cam.sdk.equals(sdk) && (host.equalsIgnoreCase(cam.ip) || host.equalsIgnoreCase(cam.id)) && (port <= 0 || port == cam.port || !host.equalsIgnoreCase(cam.ip)))
                return cam;
        return null;
    }
}
