package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39: a plug is paired into the user's home through the EZ activator (the stand-in's
 * offerDevice puts it in pairing mode), then switched the way DeviceTuyaSmartPlug.toggleSwitch
 * does it (a publish through the lock handle, a listener registered on the device instance).
 */
@RunWith(RobolectricTestRunner.class)
public class TuyaPlugTest {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void switchingAPlugChangesTheDeviceStateAndReportsIt() {
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("380", "plug-owner", "secret", new ILoginCallback() {
            public void onSuccess(User user) { }
            public void onError(String code, String error) { }
        });
        HomeBean[] home = new HomeBean[1];
        TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
            public void onSuccess(HomeBean bean) { home[0] = bean; }
            public void onError(String code, String msg) { }
        });
        idle();

        DeviceBean plug = new DeviceBean();
        plug.name = "Plug";
        plug.productId = "plug-product";
        plug.dps.put("1", false);
        TuyaHomeSdk.offerDevice(plug);
        String[] paired = new String[1];
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setToken(home[0].homeId + "-t").setTimeOut(100).setListener(new ITuyaSmartActivatorListener() {
                    public void onError(String code, String msg) { }
                    public void onActiveSuccess(DeviceBean bean) { paired[0] = bean.devId; }
                    public void onStep(String step, Object data) { }
                })).start();
        idle();
        assertNotNull(paired[0]);
        assertEquals(paired[0], home[0].deviceList.get(0).devId);

        List<String> reported = new ArrayList<>();
        TuyaHomeSdk.newDeviceInstance(paired[0]).registerDevListener(new IDevListener() {
            public void onDpUpdate(String devId, String dpStr) { reported.add(devId + " " + dpStr); }
            public void onRemoved(String devId) { }
            public void onStatusChanged(String devId, boolean online) { }
            public void onNetworkStatusChanged(String devId, boolean status) { }
            public void onDevInfoUpdate(String devId) { }
        });
        boolean[] published = new boolean[1];
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).getWifiLock(paired[0]).publishDps("{\"1\":true}", new IResultCallback() {
            public void onSuccess() { published[0] = true; }
            public void onError(String code, String error) { }
        });
        idle();

        assertEquals(true, published[0]);
        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(paired[0]).dps.get("1"));
        assertEquals(List.of(paired[0] + " {\"1\":true}"), reported);
    }
}
