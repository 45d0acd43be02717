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
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay;
import com.zenlero.cloudmanager.devices.ITuyaInterface;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 39-41: a relay is paired into the user's home through the EZ activator (the stand-in's
 * offerDevice puts it in pairing mode), then switched through the app's device class, which
 * publishes its data point; the stand-in keeps the new state and reports it back to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TuyaSwitchTest {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void switchingARelayChangesTheDeviceStateAndReportsIt() {
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("380", "relay-owner", "secret", new ILoginCallback() {
            public void onSuccess(User user) { }
            public void onError(String code, String error) { }
        });
        HomeBean[] home = new HomeBean[1];
        TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
            public void onSuccess(HomeBean bean) { home[0] = bean; }
            public void onError(String code, String msg) { }
        });
        idle();
        DeviceBean gate = new DeviceBean();
        gate.name = "Gate";
        gate.dps.put("1", false);
        TuyaHomeSdk.offerDevice(gate);
        String[] devId = new String[1];
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setToken(home[0].homeId + "-t").setTimeOut(100).setListener(new ITuyaSmartActivatorListener() {
                    public void onError(String code, String msg) { }
                    public void onActiveSuccess(DeviceBean bean) { devId[0] = bean.devId; }
                    public void onStep(String step, Object data) { }
                })).start();
        idle();
        assertEquals(devId[0], home[0].deviceList.get(0).devId);

        DeviceTuyaGarageRelay relay = new DeviceTuyaGarageRelay(Robolectric.buildActivity(Activity.class).setup().get(), home[0].homeId, devId[0]);
        List<String> reported = new ArrayList<>();
        relay.setTuyaGarageRelayListener(new DeviceTuyaGarageRelay.TuyaGarageRelayListener() {
            public void onRelayChanged(int index, boolean state) { reported.add(index + " " + state); }
            public void onGarageStateChanged(ITuyaInterface.GarageState mode) { }
            public void onRelayTimerChanged(int index, int time) { }
            public void onTurnRelayOnOnPowerChanged(boolean state) { }
            public void onRelayIntervalChanged(int interval) { }
            public void onError(String error, String msg) { }
            public void onRelayNameChanged(int index, String name) { }
            public void onRelayTaskReceived(ArrayList<Timer> task) { }
            public void onRelayTaskAdded(Timer task) { }
            public void onRelayTaskRemoved(Timer task) { }
            public void onRelayTaskUpdated(Timer task) { }
        });
        relay.toggleSwitch(1, true);
        idle();

        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(devId[0]).dps.get("1"));
        assertEquals(true, relay.getSwitch(1));
        assertEquals(List.of("1 true"), reported);
    }
}
