// Stand-in for com.tuya.smart.optimus.lock.api.ITuyaWifiLock (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.optimus.lock.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.bean.Record;
import com.tuya.smart.optimus.lock.api.bean.TempPassword;
import com.tuya.smart.optimus.lock.api.bean.WifiLockUser;
import com.tuya.smart.sdk.api.IResultCallback;
import java.util.List;

public interface ITuyaWifiLock {
    void publishDps(String dps, IResultCallback callback);
    void createTempPassword(TempPasswordBuilder builder, ITuyaResultCallback<Boolean> callback);
    void deleteTempPassword(int id, ITuyaResultCallback<Boolean> callback);
    void getTempPasswords(ITuyaResultCallback<List<TempPassword>> callback);
    void getDynamicPassword(ITuyaResultCallback<String> callback);
    void getRecords(List<String> dpIds, int offset, int limit, ITuyaResultCallback<Record> callback);
    void getUnlockRecords(int offset, int limit, ITuyaResultCallback<Record> callback);
    void getLockUsers(ITuyaResultCallback<List<WifiLockUser>> callback);
}
