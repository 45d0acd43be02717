package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem;
import com.zenlero.cloudmanager.myers.SmartHubActivity;
import com.zenlero.cloudmanager.utils.TuyaManager;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 45: the Zigbee hub screen (opened as the tree opens it) pairs a sub-relay through its wizard and
 * names it, lists it, switches a channel, and names the channels from the sub-relay's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSubDeviceTest extends JobTestBase {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void hubPairsListsSwitchesAndNamesASubRelay() {
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("380", "hub-owner", "secret", new ILoginCallback() {
            public void onSuccess(User user) { }
            public void onError(String code, String error) { }
        });
        HomeBean[] home = new HomeBean[1];
        TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
            public void onSuccess(HomeBean bean) { home[0] = bean; }
            public void onError(String code, String msg) { }
        });
        idle();
        settings.setCurrentHome(home[0]);
        TuyaManager.Companion.setSavedHomeBean(null);
        DeviceBean hub = new DeviceBean();
        hub.name = "Hub";
        TuyaHomeSdk.offerDevice(hub);
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setToken(home[0].homeId + "-t").setTimeOut(100).setListener(new ITuyaSmartActivatorListener() {
                    public void onError(String code, String msg) { }
                    public void onActiveSuccess(DeviceBean bean) { }
                    public void onStep(String step, Object data) { }
                })).start();
        idle();
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setTuyaId(hub.devId);
        SmartHubActivity h = Robolectric.buildActivity(SmartHubActivity.class, new Intent(app, SmartHubActivity.class).putExtra("device", item)).setup().get();
        idle();

        DeviceBean relay = new DeviceBean();
        relay.name = "new device";
        relay.productId = "zigbee_smartrelay_3_220v";
        relay.dps.put("1", false);
        TuyaHomeSdk.offerDevice(relay);
        h.findViewById(R.id.fab).performClick();
        Intent wizard = shadowOf(h).getNextStartedActivity();
        AddSubDeviceActivity a = Robolectric.buildActivity(AddSubDeviceActivity.class, wizard).setup().get();
        a.findViewById(R.id.next_btn).performClick();   // warning -> info
        idle();
        a.findViewById(R.id.next_btn).performClick();   // info -> progress: pairing starts
        idle();
        type(a, R.id.name_text, "Lights");
        a.findViewById(R.id.done).performClick();
        idle();
        shadowOf(h).receiveResult(wizard, shadowOf(a).getResultCode(), null);
        idle();

        View row = row(h.findViewById(R.id.device_list), R.id.name, "Lights");
        row.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(true, relay.dps.get("1"));
        row.findViewById(R.id.settings_btn).performClick();
        AdvancedDeviceSettingsActivity s = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        idle();
        row(s.findViewById(R.id.menu_list), R.id.settings_name, s.getString(R.string.devices_settings_switch_settings_switches_names)).performClick();
        idle();
        type(s, R.id.switcher_name_text1, "Lamp");
        s.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals("Lamp", relay.dpName.get("1"));
    }
}
