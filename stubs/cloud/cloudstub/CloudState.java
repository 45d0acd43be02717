// Stands in for the app's cloud database: accounts, folders, devices, cameras, views, shares, plans, hardware registry.
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Everything the server knows, kept in memory while it runs. Callers lock on the instance. */
public class CloudState {
    public static class Account {
        public String email, password, role = "ROLE_USER_INDIVIDUAL", activationCode, language, pinCode;
        public boolean activated, blocked, demoUsed;
        public long rootGroupId, realAmount, virtualAmount, agentAmount;
    }

    public static class Group {
        public long id, parentId;
        public String name, owner;
    }

    /** Field names are the wire names of DeviceCloud; transient fields stay off the wire. */
    public static class Device {
        public long device_id, device_hwid, device_timezone;
        public String device_login = "", device_password = "", device_name = "", device_tzname = "UTC", stream = "";
        public int device_channels = 1, device_type, device_udid;
        public boolean is_camera_virtual, is_credentials_valid = true, is_online = true;
        public List<Camera> device_cameras = new ArrayList<>();
        transient String owner;
        transient long groupId;
        transient boolean allowCloudConfiguration;
        public transient JsonObject monitoring, external;
        public transient Panel panel;
    }

    /** Field names are the wire names of CameraCloud; the rest is the camera's cloud service state. */
    public static class Camera {
        public long camera_id;
        public String camera_name = "";
        public int camera_channel;
        public boolean camera_has_cloud_recording, camera_has_cloud_snapshots, camera_is_active = true, camera_is_armed;
        transient Device device;
        public transient long motionSensitivity = 50, recordingPlan, streamingPlan;
        public transient int notificationFrequency = 5;
        public transient boolean scheduledRecording;
        transient LocalDateTime recordingSince;
        public transient String securityCode;
        public transient JsonArray notifications;
        public transient List<JsonObject> alarmPresets = new ArrayList<>(), recordingPresets = new ArrayList<>();
        transient List<Snapshot> snapshots = new ArrayList<>();
    }

    public static class View {
        public long id, groupId;
        public String name, owner;
        public List<long[]> cameras = new ArrayList<>(); // {camera_id, camera_position}
    }

    public static class Share {
        public long cameraId, archiveLimit;
        public String email, note = "", name = "";
        public boolean live, archive;
    }

    public static class Snapshot {
        public long id;
        public LocalDateTime date;
        public String source, data;
    }

    /** What the cloud knows of a piece of hardware, owned or not (probeDevice, accessDevice). */
    public static class Hardware {
        public long hwid, offlineUntil;
        public String serial = "", model = "", firmwareStamp = "", firmwareDate = "", firmwareBoard = "", moduleName = "";
        public int udid, type, protocol = 1, relayPort;
        public boolean online = true, moduleLatest = true;
    }

    /** A Satel panel behind a device: partitions, zones, outputs, its event log and its open troubles ({id, description}). */
    public static class Panel {
        public String userCode;
        public int[] partitions = {0, 0}, zones = new int[4], outputs = new int[2];
        public List<JsonObject> events = new ArrayList<>(), troubles = new ArrayList<>();
    }

    public static class Payment {
        public long id, amount;
    }

    /** A news article of the feed (brand config NewsServerURL); time in epoch milliseconds. */
    public static class News {
        public String title, link, content;
        public long time;
    }

    /** A firmware the firmware server (brand config FirmwareServerURL) offers for a device model (UDID) and board; date yyyy-MM-dd. */
    public static class Firmware {
        public int udid;
        public String board, date, file;
        public byte[] image;
        public boolean stable = true;
    }

    /** A sent mail; the stand-in sends none, a test or the log reads them here. */
    public static class Mail {
        public String to, subject, text;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case email
    public final Map<Long, Group> groups = new LinkedHashMap<>();
    public final Map<Long, Device> devices = new LinkedHashMap<>(); // by hwid
    public final Map<Long, Camera> cameras = new LinkedHashMap<>();
    public final Map<Long, View> views = new LinkedHashMap<>();
    public final List<Share> shares = new ArrayList<>();
    public final Map<Long, Hardware> hardware = new LinkedHashMap<>();
    public final Map<Long, Payment> payments = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>(); // cookie -> email
    public final List<Mail> mails = new ArrayList<>();
    public final List<String> promoCodes = new ArrayList<>();
    public final Map<String, String> partnerPages = new LinkedHashMap<>(); // partner key -> contacts HTML
    public final List<News> news = new ArrayList<>();
    public final List<Firmware> firmwares = new ArrayList<>();
    private long nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    public synchronized long newId() {
        return ++nextId;
    }

    public String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    public String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase());
    }

    public void mail(String to, String subject, String text) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.text = text;
        mails.add(m);
        System.out.println("[cloud] mail to " + to + ": " + subject + ": " + text);
    }

    /** The last mail sent to an address, or null. */
    public synchronized Mail lastMail(String to) {
        for (int i = mails.size() - 1; i >= 0; i--) if (mails.get(i).to.equalsIgnoreCase(to)) return mails.get(i);
        return null;
    }

    /** Creates an account with its root folder; activated accounts can log in at once. */
    public synchronized Account addAccount(String email, String password, boolean activated) {
        Account a = new Account();
        a.email = email.trim();
        a.password = password;
        a.activated = activated;
        a.activationCode = code(6);
        Group root = new Group();
        root.id = newId();
        root.name = a.email;
        root.owner = a.email.toLowerCase();
        groups.put(root.id, root);
        a.rootGroupId = root.id;
        accounts.put(a.email.toLowerCase(), a);
        return a;
    }

    /** Adds a device with one camera per channel to a folder and registers its hardware. */
    public synchronized Device addDevice(String owner, long groupId, long hwid, String name, int udid, int type, int channels) {
        Device d = new Device();
        d.device_id = newId();
        d.device_hwid = hwid;
        d.device_name = name == null ? "" : name;
        d.device_udid = udid;
        d.device_type = type;
        d.owner = owner.toLowerCase();
        d.groupId = groupId;
        setChannels(d, channels);
        devices.put(hwid, d);
        hardware(hwid, udid, type);
        return d;
    }

    public Hardware hardware(long hwid, int udid, int type) {
        return hardware.computeIfAbsent(hwid, k -> {
            Hardware h = new Hardware();
            h.hwid = hwid;
            h.udid = udid;
            h.type = type;
            return h;
        });
    }

    /** Virtual devices are always reachable; others while their hardware is online and not rebooting. */
    public boolean online(Device d) {
        Hardware h = hardware.get(d.device_hwid);
        return d.is_camera_virtual || h == null || (h.online && h.offlineUntil < System.currentTimeMillis());
    }

    /** Keeps one camera per channel (at least one), channels numbered from 1. */
    public void setChannels(Device d, int channels) {
        d.device_channels = Math.max(1, channels);
        while (d.device_cameras.size() > d.device_channels) cameras.remove(d.device_cameras.remove(d.device_cameras.size() - 1).camera_id);
        while (d.device_cameras.size() < d.device_channels) {
            Camera c = new Camera();
            c.camera_id = newId();
            c.camera_channel = d.device_cameras.size() + 1;
            c.camera_name = "Channel " + c.camera_channel;
            c.device = d;
            d.device_cameras.add(c);
            cameras.put(c.camera_id, c);
        }
    }

    /** Starts cloud recording of a camera at since, as paying a recording plan then would have. */
    public synchronized void recordSince(Camera c, LocalDateTime since) {
        c.camera_has_cloud_recording = c.camera_has_cloud_snapshots = true;
        c.recordingSince = since;
    }

    /** Records an alarm snapshot of a camera (what a camera uploads on motion). */
    public synchronized Snapshot addSnapshot(long cameraId, LocalDateTime date, String source, String data) {
        Snapshot s = new Snapshot();
        s.id = newId();
        s.date = date.withNano(0);
        s.source = source;
        s.data = data;
        cameras.get(cameraId).snapshots.add(s);
        return s;
    }

    public static String emailHash(String email) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seeds from a JSON file: {"accounts":[{"email","password","activated","devices":[{"hwid" or "mac",
     * "name","udid","type","channels","login","password"}]}],"hardware":[{"hwid" or "mac","serial","udid","type",
     * "model","online","relay_port"}],"promo_codes":[...],"partner_pages":{"<partner id>":"<contacts html>"},
     * "news":[{"title","link","content","time" (epoch ms)}]}.
     */
    public synchronized void seed(Path file) throws Exception {
        JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (JsonElement e : arr(o, "promo_codes")) promoCodes.add(e.getAsString());
        if (o.has("partner_pages")) o.getAsJsonObject("partner_pages").entrySet().forEach(p -> partnerPages.put(p.getKey(), p.getValue().getAsString()));
        for (JsonElement e : arr(o, "news")) news.add(GSON.fromJson(e, News.class));
        for (JsonElement e : arr(o, "hardware")) {
            JsonObject h = e.getAsJsonObject();
            Hardware hw = hardware(hwid(h), Json.i(h, "udid"), Json.i(h, "type"));
            hw.serial = Json.s(h, "serial");
            hw.model = Json.s(h, "model");
            hw.online = !h.has("online") || Json.b(h, "online");
            hw.relayPort = Json.i(h, "relay_port");
        }
        for (JsonElement e : arr(o, "accounts")) {
            JsonObject j = e.getAsJsonObject();
            Account a = addAccount(Json.s(j, "email"), Json.s(j, "password"), !j.has("activated") || Json.b(j, "activated"));
            for (JsonElement de : arr(j, "devices")) {
                JsonObject dj = de.getAsJsonObject();
                Device d = addDevice(a.email, a.rootGroupId, hwid(dj), Json.s(dj, "name"), Json.i(dj, "udid"), Json.i(dj, "type"),
                        dj.has("channels") ? Json.i(dj, "channels") : 1);
                d.device_login = Json.s(dj, "login");
                d.device_password = Json.s(dj, "password");
            }
        }
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    /** "hwid" as a number, or "mac" as aa:bb:cc:dd:ee:ff read as a 48-bit big-endian number. */
    static long hwid(JsonObject o) {
        if (o.has("hwid")) return Json.l(o, "hwid");
        return Long.parseLong(Json.s(o, "mac").replace(":", "").replace("-", ""), 16);
    }

    static final Gson GSON = new Gson();
}
