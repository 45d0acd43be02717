package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem;
import com.zenlero.cloudmanager.myers.SmartHubActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Zigbee hub screen (opened as the tree opens it) pairs a sub-relay through its wizard and
 * names it, lists it, switches a channel, and names the channels from the sub-relay's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AddSubDeviceTest extends JobTestBase {
    @Test
    public void hubPairsListsSwitchesAndNamesASubRelay() {
        DeviceBean hub = pairTuya("hub-owner", "Hub", null, Map.of());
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
