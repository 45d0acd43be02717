package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 45: with a Zigbee hub in the home, the add-sub-device wizard (opened as the hub screen opens it)
 * pairs the sub-device that is in pairing mode under the hub and names it; the stand-in holds both.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSubDeviceTest {
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void wizardPairsASubDeviceUnderTheHubAndNamesIt() {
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
        DeviceBean sensor = new DeviceBean();
        sensor.name = "new device";
        TuyaHomeSdk.offerDevice(sensor);

        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setTuyaId(hub.devId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSubDeviceActivity.class);
        intent.putExtra("curent_device_intent_name", item);
        ActivityController<AddSubDeviceActivity> c = Robolectric.buildActivity(AddSubDeviceActivity.class, intent).setup();
        AddSubDeviceActivity a = c.get();
        a.findViewById(R.id.next_btn).performClick();   // warning -> info
        idle();
        a.findViewById(R.id.next_btn).performClick();   // info -> progress: pairing starts
        idle();

        assertEquals(hub.devId, sensor.parentId);
        assertTrue(home[0].deviceList.contains(sensor));
        ((EditText) a.findViewById(R.id.name_text)).setText("Door sensor");
        a.findViewById(R.id.done).performClick();
        idle();

        assertEquals("Door sensor", TuyaHomeSdk.getDataInstance().getDeviceBean(sensor.devId).name);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
