// Stand-in for com.tuya.smart.optimus.sdk.TuyaOptimusSdk (Tuya smart-home SDK): the lock manager. A Wi-Fi lock
// handle publishes dps through the device cloud (TuyaHomeSdk), logs each publish as a record, keeps the temporary
// passwords set and answers its users from the device's shares.
package com.tuya.smart.optimus.sdk;

import android.os.Handler;
import android.os.Looper;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.lock.api.ITuyaWifiLock;
import com.tuya.smart.optimus.lock.api.TempPasswordBuilder;
import com.tuya.smart.optimus.lock.api.bean.Record;
import com.tuya.smart.optimus.lock.api.bean.TempPassword;
import com.tuya.smart.optimus.lock.api.bean.WifiLockUser;
import com.tuya.smart.sdk.api.IResultCallback;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TuyaOptimusSdk {
    static final Map<String, List<TempPassword>> PASSWORDS = new HashMap<>();
    static final Map<String, List<String>> RECORDS = new HashMap<>();
    static int nextId = 1;

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    @SuppressWarnings("unchecked")
    public static <T> T getManager(Class<T> type) {
        return type == ITuyaLockManager.class ? (T) (ITuyaLockManager) WifiLock::new : null;
    }

    static class WifiLock implements ITuyaWifiLock {
        final String devId;
        WifiLock(String devId) { this.devId = devId; }
        List<TempPassword> passwords() { return PASSWORDS.computeIfAbsent(devId, k -> new ArrayList<>()); }
        List<String> records() { return RECORDS.computeIfAbsent(devId, k -> new ArrayList<>()); }

        public void publishDps(String dps, IResultCallback cb) {
            records().add(System.currentTimeMillis() / 1000 + " " + dps);
            TuyaHomeSdk.newDeviceInstance(devId).publishDps(dps, cb);
        }
        public void createTempPassword(TempPasswordBuilder b, ITuyaResultCallback<Boolean> cb) {
            TempPassword p = new TempPassword();
            synchronized (TuyaOptimusSdk.class) { p.id = nextId++; }
            p.name = b.name;
            p.password = b.password;
            p.effectiveTime = b.effectiveTime;
            p.invalidTime = b.invalidTime;
            p.createTime = System.currentTimeMillis();
            passwords().add(p);
            post(() -> cb.onSuccess(true));
        }
        public void deleteTempPassword(int id, ITuyaResultCallback<Boolean> cb) {
            boolean removed = passwords().removeIf(p -> p.id == id);
            post(() -> {
                if (removed) cb.onSuccess(true);
                else cb.onError("NOT_FOUND", "no password " + id);
            });
        }
        public void getTempPasswords(ITuyaResultCallback<List<TempPassword>> cb) {
            List<TempPassword> l = new ArrayList<>(passwords());
            post(() -> cb.onSuccess(l));
        }
        public void getDynamicPassword(ITuyaResultCallback<String> cb) {
            String p = String.format("%08d", new SecureRandom().nextInt(100000000));
            post(() -> cb.onSuccess(p));
        }
        public void getRecords(List<String> dpIds, int offset, int limit, ITuyaResultCallback<Record> cb) {
            Record r = new Record();
            List<String> all = records();
            r.datas = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
            post(() -> cb.onSuccess(r));
        }
        public void getUnlockRecords(int offset, int limit, ITuyaResultCallback<Record> cb) { getRecords(null, offset, limit, cb); }
        public void getLockUsers(ITuyaResultCallback<List<WifiLockUser>> cb) {
            TuyaHomeSdk.getDeviceShareInstance().queryDevShareUserList(devId, new ITuyaResultCallback<List<SharedUserInfoBean>>() {
                public void onSuccess(List<SharedUserInfoBean> users) {
                    List<WifiLockUser> l = new ArrayList<>();
                    for (SharedUserInfoBean u : users) {
                        WifiLockUser w = new WifiLockUser();
                        w.userName = u.userName;
                        l.add(w);
                    }
                    cb.onSuccess(l);
                }
                public void onError(String code, String msg) { cb.onError(code, msg); }
            });
        }
    }
}
