package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug;
import com.zenlero.cloudmanager.devices.ITuyaInterface;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39: a plug is paired into the user's home through the EZ activator (the stand-in's
 * offerDevice puts it in pairing mode), then switched through the app's device class, which
 * publishes its data point; the stand-in keeps the new state and reports it back to the app.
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
        DeviceBean device = new DeviceBean();
        device.name = "Plug";
        device.dps.put("1", false);
        TuyaHomeSdk.offerDevice(device);
        String[] devId = new String[1];
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setToken(home[0].homeId + "-t").setTimeOut(100).setListener(new ITuyaSmartActivatorListener() {
                    public void onError(String code, String msg) { }
                    public void onActiveSuccess(DeviceBean bean) { devId[0] = bean.devId; }
                    public void onStep(String step, Object data) { }
                })).start();
        idle();
        assertEquals(devId[0], home[0].deviceList.get(0).devId);

        DeviceTuyaSmartPlug plug = new DeviceTuyaSmartPlug(Robolectric.buildActivity(Activity.class).setup().get(), home[0].homeId, devId[0]);
        List<String> reported = new ArrayList<>();
        plug.setTuyaSmartPlugListener(new DeviceTuyaSmartPlug.TuyaSmartPlugListener() {
            public void onRelayChanged(int index, boolean state) { reported.add(index + " " + state); }
            public void onAutoPowerOffStateChanged(boolean state) { }
            public void onTurnRelayOnOnPowerChanged(boolean state) { }
            public void onRelayIntervalChanged(int interval) { }
            public void onRelayModeChanged(ITuyaInterface.SwitchMode mode) { }
            public void onError(String error, String msg) { }
            public void onRelayNameChanged(int index, String name) { }
            public void onRelayTimerChanged(int index, int time) { }
            public void onRelayTaskReceived(ArrayList<Timer> task) { }
            public void onRelayTaskAdded(Timer task) { }
            public void onRelayTaskRemoved(Timer task) { }
            public void onRelayTaskUpdated(Timer task) { }
            public void onAmperChanged(int value) { }
            public void onVoltsChanged(int value) { }
            public void onWattsChanged(int value) { }
            public void onPowerOnStateChanged(DeviceTuyaSmartPlug.PowerOnState state) { }
        });
        plug.toggleSwitch(true);
        idle();

        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(devId[0]).dps.get("1"));
        assertEquals(true, plug.getSwitchState());
        assertEquals(List.of("1 true"), reported);
    }
}
