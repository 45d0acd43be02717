package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.zenlero.cloudmanager.devicetree.DeviceType;
import com.zenlero.cloudmanager.devices.SdkType;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import android.widget.EditText;
import com.tuya.smart.sdk.api.IResultCallback;
import org.robolectric.shadows.ShadowDialog;
import android.view.View;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem;
import com.zenlero.cloudmanager.myers.SmartGarageRelayActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tuya device screens started as the cloud tree starts them, against the Tuya stand-in's devices. */
@RunWith(RobolectricTestRunner.class)
public class TuyaJobsTest extends JobTestBase {

    /** A tap switches the gate relay, a long press starts a countdown, the settings page closes cleanly. */
    @Test
    public void garageRelayButtonSwitchesTheGateRelay() {
        String devId = pairTuya("garage-owner", "garage-owner device", "smartrelay_garage", Map.of("1", false, "2", false, "3", false, "4", true)).devId;
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setName("Gate");
        item.setTuyaId(devId);
        item.setSdkType(SdkType.TUYA.getType());
        item.setDeviceType(DeviceType.GARAGE_RELAY.getType());
        SmartGarageRelayActivity a = Robolectric.buildActivity(SmartGarageRelayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SmartGarageRelayActivity.class).putExtra("device", item)).setup().get();
        idle();
        a.findViewById(R.id.button2).performClick();
        idle();

        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(devId).dps.get("1"));
        assertTrue(a.findViewById(R.id.icon2).isSelected());

        a.findViewById(R.id.button3).performLongClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.count_down_text)).getText().insert(0, "1");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        idle();
        assertEquals(36000, TuyaHomeSdk.getDataInstance().getDeviceBean(devId).dps.get("8"));
        assertEquals("10:00:00", ((TextView) a.findViewById(R.id.timer3)).getText().toString());

        a.findViewById(R.id.settings_btn).performClick();
        AdvancedDeviceSettingsActivity s = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        row(s.findViewById(R.id.menu_list), R.id.settings_name, s.getString(R.string.devices_settings_relay_settings)).performClick();
        idle();
        s.onBackPressed();
        idle();
        TuyaHomeSdk.newDeviceInstance(devId).publishDps("{\"101\":true}", new IResultCallback() {   // the relay reports
            public void onError(String code, String error) { }
            public void onSuccess() { }
        });
        idle();
    }

    /** The storage page of a Tuya camera's settings formats its memory card, then shows it empty. */
    @Test
    public void cameraStoragePageFormatsTheCard() throws Exception {
        String devId = pairTuya("camera-owner", "camera-owner device", "battery_camera", Map.of("109", "31457280|1048576|30408704", "110", 1, "111", false)).devId;
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setName("Porch");
        item.setTuyaId(devId);
        item.setSdkType(SdkType.TUYA.getType());
        item.setDeviceType(DeviceType.BATTERY_CAM.getType());
        AdvancedDeviceSettingsActivity a = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdvancedDeviceSettingsActivity.class).putExtra("curent_device_intent_name", item)).setup().get();
        idle();
        RecyclerView list = a.findViewById(R.id.menu_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View storage = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (a.getString(R.string.devices_settings_storage).equals(((TextView) list.getChildAt(i).findViewById(R.id.settings_name)).getText().toString())) storage = list.getChildAt(i);
        storage.performClick();
        idle();
        a.findViewById(R.id.format_button).performClick();
        JobTestBase.waitFor(() -> a.findViewById(R.id.loading_frame).getVisibility() == View.GONE);

        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(devId).dps.get("111"));
        assertEquals(((TextView) a.findViewById(R.id.total_space_value_text)).getText().toString(), ((TextView) a.findViewById(R.id.free_space_value_text)).getText().toString());
    }
}
