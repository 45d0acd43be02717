// Stand-in for com.tuya.smart.home.sdk.TuyaHomeSdk (Tuya smart-home SDK): a plain in-memory device cloud.
// Users, their homes and rooms, devices with their data points (dps), sub-devices, shares, timers,
// do-not-disturb presets and alarm messages live in this process. Answers are posted to the main looper.
// Devices come into a home by pairing: offerDevice() puts a device in pairing mode (a run or a test calls it),
// and the next activator that runs (EZ/AP, QR camera, gateway, sub-device) pairs it into the token's home.
// Devices of the products below act on their own data points and keep their product's alarm rules, as the real ones do.
package com.tuya.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.android.device.builder.TuyaTimerBuilder;
import com.tuya.smart.android.device.enums.TimerDeviceTypeEnum;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback;
import com.tuya.smart.home.sdk.constant.TimerUpdateEnum;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TuyaHomeSdk {
    static String uid;                                                   // the logged-in user
    static final Map<String, String> PASSWORDS = new LinkedHashMap<>();  // uid -> password
    static final Map<Long, String> OWNERS = new LinkedHashMap<>();       // homeId -> uid
    static final Map<Long, HomeBean> HOMES = new LinkedHashMap<>();
    static final Map<String, DeviceBean> DEVICES = new LinkedHashMap<>();
    static final Map<String, List<SharedUserInfoBean>> SHARES = new LinkedHashMap<>(); // devId -> users
    static final List<Device> LISTENING = new ArrayList<>();
    static final List<DeviceBean> WAITING = new ArrayList<>();           // devices in pairing mode
    static final List<Activator> RUNNING = new ArrayList<>();
    static final Map<String, TimerTask> TIMERS = new LinkedHashMap<>();  // devId/taskName -> timers
    static final Map<String, JSONObject> RULES = new LinkedHashMap<>();  // devId -> {ruleId: enabled}
    // Product ids as the app's utils/Constants names them: the 12 V four-channel relay, the cameras, the reed switch's alarm rules.
    static final String RELAY_12V = "smartrelay4_12v";
    static final List<String> CAMERAS = Arrays.asList("battery_camera", "doorbell", "intercom");
    static final Map<String, List<String>> PRODUCT_RULES = Collections.singletonMap("reed_switch", List.of("Zao3p7dzKig5ERp8", "OHdKMrjSLhHDqRor", "oqssaZIusrEFY7YV"));
    static final List<DeviceAlarmNotDisturbVO> DND = new ArrayList<>();
    static final List<MessageBean> MESSAGES = new ArrayList<>();
    static final List<FeedbackMsgBean> FEEDBACK = new ArrayList<>();
    static String pushToken;
    static boolean dndEnabled;
    static long nextId = 1;

    /** Called once by the app's Application; the in-memory cloud needs no set-up. */
    public static void init(android.app.Application application) { }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    static HomeBean ownHome(long homeId) {
        return uid != null && uid.equals(OWNERS.get(homeId)) ? HOMES.get(homeId) : null;
    }

    static HomeBean homeOf(String devId) {
        for (HomeBean h : HOMES.values()) for (DeviceBean d : h.deviceList) if (d.devId.equals(devId)) return h;
        return null;
    }

    static void each(String devId, Consumer<IDevListener> event) {
        post(() -> {
            for (Device d : new ArrayList<>(LISTENING)) if (devId.equals(d.devId)) event.accept(d.listener);
        });
    }

    /** Puts a device in pairing mode (as its owner would press its button): the next activator pairs it. */
    public static synchronized void offerDevice(DeviceBean device) {
        WAITING.add(device);
        for (Activator a : new ArrayList<>(RUNNING)) if (a.tryPair()) break;
    }

    /** Empties the device cloud and signs its user out, as a new process finds it (a test starts from it). */
    public static synchronized void clear() {
        uid = null;
        pushToken = null;
        dndEnabled = false;
        for (Map<?, ?> m : Arrays.asList(PASSWORDS, OWNERS, HOMES, DEVICES, SHARES, TIMERS, RULES)) m.clear();
        for (List<?> l : Arrays.asList(LISTENING, WAITING, RUNNING, DND, MESSAGES, FEEDBACK)) l.clear();
    }

    /** A camera's alarm (motion, doorbell ring) as the cloud records it, with its snapshot URL. */
    public static synchronized void alarm(String devId, String content, String attachPics) {
        MessageBean m = new MessageBean();
        m.id = String.valueOf(nextId++);
        m.msgSrcId = devId;
        m.msgContent = content;
        m.attachPics = attachPics;
        m.time = System.currentTimeMillis() / 1000;
        MESSAGES.add(m);
    }

    // ---- user, push
    public static UserInstance getUserInstance() { return new UserInstance(); }
    public static class UserInstance {
        public void loginOrRegisterWithUid(String countryCode, String id, String passwd, ILoginCallback cb) {
            synchronized (TuyaHomeSdk.class) {
                String known = PASSWORDS.putIfAbsent(id, passwd);
                if (known != null && !known.equals(passwd)) {
                    post(() -> cb.onError("USER_PASSWD_WRONG", "wrong password"));
                    return;
                }
                uid = id;
            }
            User u = new User();
            u.username = id;
            post(() -> cb.onSuccess(u));
        }
        /** Unregisters this phone from push and ends the session when the cloud answers. */
        public void logout(ILogoutCallback cb) {
            pushToken = null;
            post(() -> {
                synchronized (TuyaHomeSdk.class) { uid = null; }
                cb.onSuccess();
            });
        }
    }

    public static PushInstance getPushInstance() { return new PushInstance(); }
    public static class PushInstance {
        public void registerDevice(String token, String type, IResultCallback cb) {
            if (uid == null) {
                post(() -> cb.onError("USER_SESSION_LOSS", "not logged in"));
                return;
            }
            pushToken = token;
            post(cb::onSuccess);
        }
    }

    // ---- homes, rooms, devices
    public static HomeManager getHomeManagerInstance() { return new HomeManager(); }
    public static class HomeManager {
        public void queryHomeList(ITuyaGetHomeListCallback cb) {
            if (uid == null) {
                post(() -> cb.onError("USER_SESSION_LOSS", "not logged in"));
                return;
            }
            List<HomeBean> list = new ArrayList<>();
            for (Long id : OWNERS.keySet()) if (uid.equals(OWNERS.get(id))) list.add(HOMES.get(id));
            post(() -> cb.onSuccess(list));
        }
        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, ITuyaHomeResultCallback cb) {
            if (uid == null) {
                post(() -> cb.onError("USER_SESSION_LOSS", "not logged in"));
                return;
            }
            HomeBean h = new HomeBean();
            h.homeId = nextId++;
            h.name = name;
            HOMES.put(h.homeId, h);
            OWNERS.put(h.homeId, uid);
            for (String room : rooms) newHomeInstance(h.homeId).addRoom(room, null);
            post(() -> cb.onSuccess(h));
        }
    }

    public static Home newHomeInstance(long homeId) { return new Home(homeId); }
    public static class Home {
        final long homeId;
        Home(long homeId) { this.homeId = homeId; }
        public void getHomeDetail(ITuyaHomeResultCallback cb) {
            HomeBean h = ownHome(homeId);
            if (h == null) {
                post(() -> cb.onError("HOME_NOT_FOUND", "no home " + homeId));
                return;
            }
            h.sharedDeviceList.clear();
            for (Map.Entry<String, List<SharedUserInfoBean>> e : SHARES.entrySet())
                for (SharedUserInfoBean u : e.getValue())
                    if (u.userName.equals(uid) && DEVICES.containsKey(e.getKey())) h.sharedDeviceList.add(DEVICES.get(e.getKey()));
            post(() -> cb.onSuccess(h));
        }
        public void addRoom(String name, ITuyaRoomResultCallback cb) {
            HomeBean h = HOMES.get(homeId);
            if (h == null) {
                post(() -> cb.onError("HOME_NOT_FOUND", "no home " + homeId));
                return;
            }
            RoomBean r = new RoomBean();
            synchronized (TuyaHomeSdk.class) { r.roomId = nextId++; }
            r.homeId = homeId;
            r.name = name;
            h.rooms.add(r);
            if (cb != null) post(() -> cb.onSuccess(r));
        }
    }

    public static Room newRoomInstance(long roomId) { return new Room(roomId); }
    public static class Room {
        final long roomId;
        Room(long roomId) { this.roomId = roomId; }
        /** Moves the device into this room, out of any other. */
        public void addDevice(String devId, IResultCallback cb) {
            RoomBean room = getDataInstance().getRoomBean(roomId);
            DeviceBean d = DEVICES.get(devId);
            if (room == null || d == null) {
                post(() -> cb.onError("NOT_FOUND", "no room " + roomId + " or device " + devId));
                return;
            }
            RoomBean old = getDataInstance().getDeviceRoomBean(devId);
            if (old != null) old.deviceList.remove(d);
            room.deviceList.add(d);
            post(cb::onSuccess);
        }
    }

    public static Data getDataInstance() { return new Data(); }
    public static class Data {
        public DeviceBean getDeviceBean(String devId) { return devId == null ? null : DEVICES.get(devId); }
        public RoomBean getDeviceRoomBean(String devId) {
            for (HomeBean h : HOMES.values()) for (RoomBean r : h.rooms) for (DeviceBean d : r.deviceList) if (d.devId.equals(devId)) return r;
            return null;
        }
        public RoomBean getRoomBean(long roomId) {
            for (HomeBean h : HOMES.values()) for (RoomBean r : h.rooms) if (r.roomId == roomId) return r;
            return null;
        }
    }

    public static ITuyaDevice newDeviceInstance(String devId) { return new Device(devId); }
    static class Device implements ITuyaDevice {
        final String devId;
        IDevListener listener;
        Device(String devId) { this.devId = devId; }
        public void registerDevListener(IDevListener l) {
            listener = l;
            synchronized (LISTENING) { LISTENING.add(this); }
        }
        public void unRegisterDevListener() { synchronized (LISTENING) { LISTENING.remove(this); } }
        /** Sets the data points given as JSON ({"1":true}) and reports them to the device's listeners. */
        public void publishDps(String dps, IResultCallback cb) {
            DeviceBean d = DEVICES.get(devId);
            if (d == null) {
                post(() -> cb.onError("DEVICE_NOT_FOUND", "no device " + devId));
                return;
            }
            JSONObject o;
            try {
                o = new JSONObject(dps);
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    d.dps.put(key, o.get(key));
                }
            } catch (JSONException e) {
                post(() -> cb.onError("PARAM_ERROR", e.getMessage()));
                return;
            }
            post(cb::onSuccess);
            each(devId, l -> l.onDpUpdate(devId, dps));
            act(d, o);
        }
        public void removeDevice(IResultCallback cb) {
            DeviceBean d = DEVICES.remove(devId);
            if (d == null) {
                post(() -> cb.onError("DEVICE_NOT_FOUND", "no device " + devId));
                return;
            }
            for (HomeBean h : HOMES.values()) {
                h.deviceList.remove(d);
                for (RoomBean r : h.rooms) r.deviceList.remove(d);
            }
            SHARES.remove(devId);
            post(cb::onSuccess);
            each(devId, l -> l.onRemoved(devId));
        }
        public void renameDevice(String name, IResultCallback cb) {
            DeviceBean d = DEVICES.get(devId);
            if (d == null) {
                post(() -> cb.onError("DEVICE_NOT_FOUND", "no device " + devId));
                return;
            }
            d.name = name;
            post(cb::onSuccess);
            each(devId, l -> l.onDevInfoUpdate(devId));
        }
    }

    /**
     * What the device does on its own when data points are set: the 12 V relay's "all" point (13) switches its four
     * channels; a camera told to format its memory card (111) reports the progress (117) to 100, then the card empty and normal.
     */
    static void act(DeviceBean d, JSONObject set) {
        if (RELAY_12V.equals(d.productId) && set.has("13")) {
            Object all = set.opt("13");
            report(d, Map.of("1", all, "2", all, "3", all, "4", all));
        }
        if (CAMERAS.contains(d.productId) && set.optBoolean("111")) {
            report(d, Map.of("110", 4));
            for (int progress = 0; progress <= 100; progress += 25) {
                report(d, Map.of("117", progress));
            }
            String total = String.valueOf(d.dps.getOrDefault("109", "0")).split("\\|")[0];
            report(d, Map.of("109", total + "|0|" + total, "110", 1));
        }
    }

    /** The device sets these data points itself and reports them to its listeners. */
    static void report(DeviceBean d, Map<String, Object> changed) {
        d.dps.putAll(changed);
        String dps = new JSONObject(changed).toString();
        each(d.devId, l -> l.onDpUpdate(d.devId, dps));
    }

    /** The product's alarm rules, all enabled, as a device starts with them. */
    static JSONObject productRules(DeviceBean d) {
        Map<String, Object> rules = new LinkedHashMap<>();
        for (String id : PRODUCT_RULES.getOrDefault(d.productId, List.of())) {
            rules.put(id, true);
        }
        return new JSONObject(rules);
    }

    // ---- sharing: a device shared with a user shows in that user's home as a shared device
    public static Share getDeviceShareInstance() { return new Share(); }
    public static class Share {
        public void addShareWithHomeId(long homeId, String countryCode, String userAccount, List<String> devIds, ITuyaResultCallback<SharedUserInfoBean> cb) {
            HomeBean h = ownHome(homeId);
            if (h == null || !PASSWORDS.containsKey(userAccount)) {
                post(() -> cb.onError("USER_NOT_FOUND", "no home or user " + userAccount));
                return;
            }
            SharedUserInfoBean u = new SharedUserInfoBean();
            u.memeberId = nextId++;
            u.homeId = homeId;
            u.userName = userAccount;
            for (String devId : devIds) {
                if (homeOf(devId) != h) {
                    post(() -> cb.onError("DEVICE_NOT_FOUND", "no device " + devId));
                    return;
                }
                List<SharedUserInfoBean> users = SHARES.computeIfAbsent(devId, k -> new ArrayList<>());
                users.removeIf(x -> x.userName.equals(userAccount));
                users.add(u);
            }
            post(() -> cb.onSuccess(u));
        }
        public void queryUserShareList(long homeId, ITuyaResultCallback<List<SharedUserInfoBean>> cb) {
            Map<String, SharedUserInfoBean> users = new LinkedHashMap<>();
            HomeBean h = ownHome(homeId);
            if (h != null) for (DeviceBean d : h.deviceList) for (SharedUserInfoBean u : SHARES.getOrDefault(d.devId, new ArrayList<>())) users.put(u.userName, u);
            post(() -> cb.onSuccess(new ArrayList<>(users.values())));
        }
        public void queryDevShareUserList(String devId, ITuyaResultCallback<List<SharedUserInfoBean>> cb) {
            List<SharedUserInfoBean> users = new ArrayList<>(SHARES.getOrDefault(devId, new ArrayList<>()));
            post(() -> cb.onSuccess(users));
        }
        public void disableDevShare(String devId, long memberId, IResultCallback cb) {
            List<SharedUserInfoBean> users = SHARES.get(devId);
            if (users == null || !users.removeIf(u -> u.memeberId == memberId)) {
                post(() -> cb.onError("SHARE_NOT_FOUND", devId));
                return;
            }
            post(cb::onSuccess);
        }
        public void removeReceivedDevShare(String devId, IResultCallback cb) {
            List<SharedUserInfoBean> users = SHARES.get(devId);
            if (users == null || !users.removeIf(u -> u.userName.equals(uid))) {
                post(() -> cb.onError("SHARE_NOT_FOUND", devId));
                return;
            }
            post(cb::onSuccess);
        }
    }

    // ---- pairing
    public static Activators getActivatorInstance() { return new Activators(); }
    public static class Activators {
        /** The token names the home that the paired device joins. */
        public void getActivatorToken(long homeId, ITuyaActivatorGetToken cb) {
            if (ownHome(homeId) == null) {
                post(() -> cb.onFailure("HOME_NOT_FOUND", "no home " + homeId));
                return;
            }
            String token = homeId + "-" + UUID.randomUUID().toString().substring(0, 8);
            post(() -> cb.onSuccess(token));
        }
        public Activator newActivator(ActivatorBuilder b) { return new Activator(b.token, null, null, b.timeOut, b.listener, null); }
        public Activator newCameraDevActivator(TuyaCameraActivatorBuilder b) {
            Activator a = new Activator(b.token, null, null, 0, null, b.listener);
            a.qr = "{\"s\":" + JSONObject.quote(b.ssid) + ",\"p\":" + JSONObject.quote(b.password) + ",\"t\":\"" + b.token + "\"}";
            return a;
        }
        public Activator newGwActivator(TuyaGwActivatorBuilder b) { return new Activator(b.token, null, b.hgwBean.gwId, b.timeOut, b.listener, null); }
        public Activator newGwSubDevActivator(TuyaGwSubDevActivatorBuilder b) { return new Activator(null, b.devId, null, b.timeOut, b.listener, null); }
        public GwActivator newTuyaGwActivator() { return new GwActivator(); }
    }

    public static class Activator implements ITuyaActivator {
        final String token, parentId, gwId;
        final long timeOut;
        final ITuyaSmartActivatorListener listener;
        final ITuyaSmartCameraActivatorListener cameraListener;
        final Runnable timeout = () -> fail("TIMEOUT", "no device in pairing mode");
        String qr;

        Activator(String token, String parentId, String gwId, long timeOut, ITuyaSmartActivatorListener l, ITuyaSmartCameraActivatorListener cl) {
            this.token = token;
            this.parentId = parentId;
            this.gwId = gwId;
            this.timeOut = timeOut;
            listener = l;
            cameraListener = cl;
        }
        public void createQRCode() { post(() -> cameraListener.onQRCodeSuccess(qr)); }
        public synchronized void start() {
            synchronized (TuyaHomeSdk.class) {
                if (tryPair()) return;
                RUNNING.add(this);
            }
            if (timeOut > 0) new Handler(Looper.getMainLooper()).postDelayed(timeout, timeOut * 1000);
        }
        public void stop() {
            synchronized (TuyaHomeSdk.class) { RUNNING.remove(this); }
            new Handler(Looper.getMainLooper()).removeCallbacks(timeout);
        }
        void fail(String code, String msg) {
            stop();
            post(() -> {
                if (listener != null) listener.onError(code, msg);
                else cameraListener.onError(code, msg);
            });
        }
        /** Pairs a waiting device into the home that the token (or the gateway) names. */
        boolean tryPair() {
            DeviceBean d = null;
            for (DeviceBean w : WAITING) if (gwId == null || gwId.equals(w.devId)) {
                d = w;
                break;
            }
            if (d == null) return false;
            HomeBean h = parentId != null ? homeOf(parentId) : HOMES.get(token == null ? null : Long.valueOf(token.replaceAll("-.*", "")));
            if (h == null) {
                fail("HOME_NOT_FOUND", "no home for the token");
                return true;
            }
            WAITING.remove(d);
            RUNNING.remove(this);
            if (d.devId == null) d.devId = "vdev" + nextId++;
            d.parentId = parentId;
            d.isOnline = true;
            DEVICES.put(d.devId, d);
            h.deviceList.add(d);
            DeviceBean paired = d;
            post(() -> {
                new Handler(Looper.getMainLooper()).removeCallbacks(timeout);
                if (listener != null) {
                    listener.onStep("device_bind_success", paired.devId);
                    listener.onActiveSuccess(paired);
                }
                else cameraListener.onActiveSuccess(paired);
            });
            return true;
        }
    }

    /** Finds gateways in pairing mode on the LAN. */
    public static class GwActivator {
        public GwSearcher newSearcher() { return new GwSearcher(); }
    }
    public interface IGwSearchListener { void onDevFind(HgwBean bean); }
    public static class GwSearcher {
        IGwSearchListener listener;
        public void registerGwSearchListener(IGwSearchListener l) {
            listener = l;
            for (DeviceBean w : new ArrayList<>(WAITING)) {
                if (w.devId == null) w.devId = "vdev" + nextId++;
                HgwBean g = new HgwBean();
                g.gwId = w.devId;
                g.productKey = w.productId;
                g.ip = "";
                post(() -> {
                    if (listener != null) listener.onDevFind(g);
                });
            }
        }
        public void unRegisterGwSearchListener() { listener = null; }
    }

    public static Ble getBleOperator() { return new Ble(); }
    public interface LeScanResponse { void onResult(ScanDeviceBean bean); }
    public static class Ble {
        /** Reports each device waiting in pairing mode. */
        public void startLeScan(LeScanSetting setting, LeScanResponse response) {
            for (DeviceBean w : new ArrayList<>(WAITING)) {
                ScanDeviceBean s = new ScanDeviceBean();
                s.productId = w.productId;
                post(() -> response.onResult(s));
            }
        }
    }

    // ---- timers of a device, kept per task name
    public static Timers getTimerInstance() { return new Timers(); }
    public static class Timers {
        public void getTimerList(String taskName, String devId, TimerDeviceTypeEnum type, ITuyaDataCallback<TimerTask> cb) {
            TimerTask t = new TimerTask();
            t.taskName = taskName;
            TimerTask kept = TIMERS.get(devId + "/" + taskName);
            if (kept != null) t.timerList.addAll(kept.timerList);
            post(() -> cb.onSuccess(t));
        }
        public void addTimer(TuyaTimerBuilder b, IResultCallback cb) {
            Timer t = new Timer();
            t.timerId = String.valueOf(b.timerId);
            if (!set(t, b, cb)) return;
            TIMERS.computeIfAbsent(b.devId + "/" + b.taskName, k -> {
                TimerTask n = new TimerTask();
                n.taskName = b.taskName;
                return n;
            }).timerList.add(t);
            post(cb::onSuccess);
        }
        public void updateTimer(TuyaTimerBuilder b, IResultCallback cb) {
            Timer t = find(b.devId, String.valueOf(b.timerId));
            if (t == null) {
                post(() -> cb.onError("TIMER_NOT_FOUND", String.valueOf(b.timerId)));
                return;
            }
            if (set(t, b, cb)) post(cb::onSuccess);
        }
        public void updateTimerStatus(String devId, TimerDeviceTypeEnum type, List<String> timerIds, TimerUpdateEnum update, IResultCallback cb) {
            for (Map.Entry<String, TimerTask> e : TIMERS.entrySet())
                if (e.getKey().startsWith(devId + "/")) e.getValue().timerList.removeIf(t -> timerIds.contains(t.timerId));
            post(cb::onSuccess);
        }
        static Timer find(String devId, String timerId) {
            for (Map.Entry<String, TimerTask> e : TIMERS.entrySet())
                if (e.getKey().startsWith(devId + "/")) for (Timer t : e.getValue().timerList) if (t.timerId.equals(timerId)) return t;
            return null;
        }
        static boolean set(Timer t, TuyaTimerBuilder b, IResultCallback cb) {
            try {
                JSONObject a = new JSONObject(b.actions);
                t.value = a.getJSONObject("dps").toString();
                t.time = a.getString("time");
            } catch (JSONException e) {
                post(() -> cb.onError("PARAM_ERROR", e.getMessage()));
                return false;
            }
            t.loops = b.loops;
            t.remark = b.aliasName;
            t.status = b.status;
            t.isOpen = b.status == 1;
            t.isAppPush = b.appPush;
            return true;
        }
    }

    // ---- alarm messages and do-not-disturb presets
    public static Messages getMessageInstance() { return new Messages(); }
    public static class Messages {
        /** The messages from startTime to endTime (seconds), newest first. */
        public void getMessageList(int offset, int limit, long startTime, long endTime, ITuyaDataCallback<MessageListBean> cb) {
            MessageListBean l = new MessageListBean();
            for (MessageBean m : MESSAGES) if (m.time >= startTime && m.time <= endTime) l.datas.add(0, m);
            int n = l.datas.size();
            l.datas = new ArrayList<>(l.datas.subList(Math.min(offset, n), Math.min(offset + limit, n)));
            post(() -> cb.onSuccess(l));
        }
        public void addDNDWithStartTime(String startTime, String endTime, String devIds, String loops, ITuyaDataCallback<Long> cb) {
            DeviceAlarmNotDisturbVO v = new DeviceAlarmNotDisturbVO();
            v.id = nextId++;
            DND.add(v);
            modifyDNDWithTimerId(v.id, startTime, endTime, devIds, loops, null);
            post(() -> cb.onSuccess(v.id));
        }
        public void modifyDNDWithTimerId(long id, String startTime, String endTime, String devIds, String loops, ITuyaDataCallback<Boolean> cb) {
            for (DeviceAlarmNotDisturbVO v : DND) if (v.id == id) {
                v.startTime = startTime;
                v.endTime = endTime;
                v.devIds = devIds;
                v.loops = loops;
                if (cb != null) post(() -> cb.onSuccess(true));
                return;
            }
            post(() -> cb.onError("NOT_FOUND", "no preset " + id));
        }
        public void removeDNDWithTimerId(long id, ITuyaDataCallback<Boolean> cb) {
            boolean removed = DND.removeIf(v -> v.id == id);
            post(() -> {
                if (removed) cb.onSuccess(true);
                else cb.onError("NOT_FOUND", "no preset " + id);
            });
        }
        public void getDNDList(ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>> cb) {
            ArrayList<DeviceAlarmNotDisturbVO> l = new ArrayList<>(DND);
            post(() -> cb.onSuccess(l));
        }
        public void setDeviceDNDSetting(boolean enabled, ITuyaDataCallback<Boolean> cb) {
            dndEnabled = enabled;
            post(() -> cb.onSuccess(enabled));
        }
    }

    public static Feedback getTuyaFeekback() { return new Feedback(); }
    public static class Feedback {
        public Feedback getFeedbackManager() { return this; }
        public void addFeedback(String message, String contact, String hdId, int hdType, ITuyaDataCallback<FeedbackMsgBean> cb) {
            FeedbackMsgBean f = new FeedbackMsgBean();
            f.content = message;
            f.contact = contact;
            FEEDBACK.add(f);
            post(() -> cb.onSuccess(f));
        }
    }

    // ---- cloud API calls by name: data point names, reed switch warning rules
    public static Request getRequestInstance() { return new Request(); }
    public static class Request {
        public <T> void requestWithApiName(String api, String version, Map<String, ?> params, Class<T> type, ITuyaDataCallback<T> cb) {
            String devId = String.valueOf(params.get("devId"));
            DeviceBean d = DEVICES.get(devId);
            if (d == null) {
                post(() -> cb.onError("DEVICE_NOT_FOUND", "no device " + devId));
                return;
            }
            JSONObject rules = RULES.computeIfAbsent(devId, k -> productRules(d));
            String result;
            try {
                switch (api) {
                    case "s.m.dev.dp.name.update":
                        d.dpName.put(String.valueOf(params.get("dpId")), String.valueOf(params.get("name")));
                        each(devId, l -> l.onDevInfoUpdate(devId));
                        result = "true";
                        break;
                    case "tuya.m.linkage.rule.product.query": {
                        JSONArray a = new JSONArray();
                        for (Iterator<String> k = rules.keys(); k.hasNext(); ) {
                            String id = k.next();
                            a.put(new JSONObject().put("id", id).put("enabled", rules.getBoolean(id)));
                        }
                        result = a.toString();
                        break;
                    }
                    case "tuya.m.linkage.dev.warn.set": {
                        // the rules listed are set to disabled (or enabled); every rule not listed as disabled is enabled
                        boolean disabled = Boolean.parseBoolean(String.valueOf(params.get("disabled")));
                        List<String> ids = List.of(String.valueOf(params.get("ruleIds")).split(","));
                        for (Iterator<String> k = rules.keys(); k.hasNext(); ) {
                            String id = k.next();
                            rules.put(id, !(disabled && ids.contains(id)));
                        }
                        for (String id : ids) {
                            if (!id.isEmpty()) {
                                rules.put(id, !disabled);
                            }
                        }
                        result = "true";
                        break;
                    }
                    default:
                        post(() -> cb.onError("API_NOT_FOUND", api));
                        return;
                }
            } catch (JSONException e) {
                post(() -> cb.onError("PARAM_ERROR", e.getMessage()));
                return;
            }
            T answer = type.cast(result);
            post(() -> cb.onSuccess(answer));
        }
    }
}
