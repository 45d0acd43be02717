package com.zenlero.cloudmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudState;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Satel panels behind cloud devices, driven through the app's screens against the cloud stand-in's simulated panel. */
public class SatelTest extends JobTestBase {
    private static final String ME = "user@example.com";
    private static final long HWID = 0x0200000000CCL;
    private CloudState.Device device;

    @Before
    public void panel() {
        signIn(ME, "secret1");
        settings.setSignedAccount(ME); // as the account tree's login leaves it
        settings.save();
        device = state.addDevice(ME, state.account(ME).rootGroupId, HWID, "Alarm panel", 0, 5, 1);
    }

    private static void tapRow(RecyclerView list, int position, int id) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // lets a list given new rows lay them out
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(id).performClick();
    }

    /** Answers the user-code prompt the screen opens with the app's own keypad, and hands its result back. */
    private static void keypad(CloudSatelActivity a, String code) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(a).getNextStartedActivityForResult().intent;
        AskUserPincodeActivity pad = Robolectric.buildActivity(AskUserPincodeActivity.class, prompt).setup().get();
        GridView grid = pad.findViewById(R.id.grid_view);
        for (char ch : (code + "S").toCharArray()) {
            int key = ch == 'S' ? 11 : ch == '0' ? 10 : ch - '1';
            grid.getAdapter().getView(key, null, grid).findViewById(R.id.layout).performClick();
        }
        shadowOf(a).receiveResult(prompt, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    @Test
    public void panelPartitionsZonesAndOutputsAreSwitchedWithTheUserCode() throws Exception {
        device.external = JsonParser.parseString("{\"configurationType\":\"satel\",\"configurationSettings\":{\"storeDevicePinCode\":false}}").getAsJsonObject();
        device.panel = new CloudState.Panel();
        device.panel.userCode = "1290";
        CloudDeviceItem item = new CloudDeviceItem();
        item.setName("Alarm panel");
        item.setDeviceType(5);
        item.setAddressMAC(GeneralUtilityKt.macLongToStr(HWID));
        ActivityController<CloudSatelActivity> controller = Robolectric.buildActivity(CloudSatelActivity.class, new Intent(app, CloudSatelActivity.class).putExtra("device", item)).setup();
        CloudSatelActivity a = controller.get();
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        waitFor(() -> a.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);

        nav.setSelectedItemId(R.id.nav_log);                   // the panel's log, empty so far
        waitFor(() -> a.findViewById(R.id.event_list) != null);

        nav.setSelectedItemId(R.id.nav_partititon);            // arm partition 2 in the first arm mode
        waitFor(() -> a.findViewById(R.id.partition_list) != null);
        tapRow(a.findViewById(R.id.partition_list), 1, R.id.layout);
        a.findViewById(R.id.fab_arm).performClick();
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu), 0, R.id.menu_item);
        keypad(a, "1290");
        waitFor(() -> device.panel.partitions[1] == 1);

        nav.setSelectedItemId(R.id.nav_sensor);                // isolate zone 2
        waitFor(() -> a.findViewById(R.id.zone_list) != null);
        tapRow(a.findViewById(R.id.zone_list), 1, R.id.layout);
        a.findViewById(R.id.fab_isolate).performClick();
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu), 0, R.id.menu_item);
        keypad(a, "1290");
        waitFor(() -> device.panel.zones[1] == 10);

        nav.setSelectedItemId(R.id.nav_doors);                 // switch output 1 on
        waitFor(() -> a.findViewById(R.id.output_list) != null);
        tapRow(a.findViewById(R.id.output_list), 0, R.id.layout);
        keypad(a, "1290");
        waitFor(() -> device.panel.outputs[0] == 1);
        assertArrayEquals(new int[] {0, 1}, device.panel.partitions);

        nav.setSelectedItemId(R.id.nav_log);                   // the log shows what was done, once
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("output 1 on"));
        String log = screen(a.findViewById(R.id.event_list));
        for (String event : new String[] {"partition 2 armed mode 1", "zone 2 isolated", "output 1 on"})
            assertTrue(log, log.indexOf(event) >= 0 && log.indexOf(event) == log.lastIndexOf(event));

        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);                 // turned, the pages still switch and log
        CloudSatelActivity turned = controller.get();
        BottomNavigationView turnedNav = turned.findViewById(R.id.navigation);
        turnedNav.setSelectedItemId(R.id.nav_doors);
        waitFor(() -> turned.findViewById(R.id.output_list) != null);
        tapRow(turned.findViewById(R.id.output_list), 0, R.id.layout);
        keypad(turned, "1290");
        waitFor(() -> device.panel.outputs[0] == 0);
        turnedNav.setSelectedItemId(R.id.nav_log);
        waitFor(() -> screen(turned.getWindow().getDecorView()).contains("output 1 off"));
        turned.closeActivity();
    }

    @Test
    public void aSatelPanelIsAttachedToADeviceFromTheCatalogue() throws Exception {
        Intent intent = new Intent(app, CloudExternalDeviceConfigActivity.class)
                .putExtra("cloud_device_hwid_intent_name", HWID).putExtra("title_intent_name", "External devices");
        CloudExternalDeviceConfigActivity a = Robolectric.buildActivity(CloudExternalDeviceConfigActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.config_list) != null);
        tapRow(a.findViewById(R.id.config_list), 0, R.id.title);       // the cloud's only entry, Satel ETHM-1
        waitFor(() -> a.findViewById(R.id.ip_address_text) != null);
        ((TextView) a.findViewById(R.id.ip_address_text)).setText("127.0.0.1");
        ((TextView) a.findViewById(R.id.pin_text)).setText("4321");
        a.findViewById(R.id.save_button).performClick();
        String saved = a.getString(R.string.devices_settings_external_devices_settings_saved);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && saved.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertTrue(!a.isFinishing());                                   // the screen stays until the message is closed
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(a::isFinishing);

        assertEquals("satel", device.external.get("configurationType").getAsString());
        assertEquals("127.0.0.1", device.external.getAsJsonObject("configurationSettings").get("deviceAddress").getAsString());
        assertEquals("4321", device.panel.userCode);
    }
}
