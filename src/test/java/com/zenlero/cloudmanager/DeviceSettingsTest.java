package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import camsim.SimCameras;
import cloudstub.CloudState;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The device settings screen on a FUN camera of the camera stand-in, the cloud stand-in as cloud and firmware server. */
public class DeviceSettingsTest extends JobTestBase {
    private SimCameras.Cam cam;
    private DeviceItem item;
    private AdvancedDeviceSettingsActivity settingsScreen;
    private ActivityController<DeviceFirmwareUpgradeActivity> upgrade;

    @Before
    public void setUp() throws Exception {
        SimCameras.clear();
        cam = SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
        TreeItem root = settings.getDeviceTree();
        item = porchCamera(root);
        item.setAddressMAC(cam.mac);
    }

    /** Closes the screens and the camera session, so the next test logs in afresh (the wizard's wait for the camera ends with it). */
    @After
    public void closeScreens() {
        if (upgrade != null) upgrade.pause().stop().destroy();
        if (settingsScreen != null) settingsScreen.getDevInterface().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings of the device as a long-press on it does, and waits for the menu. */
    private AdvancedDeviceSettingsActivity openSettings() throws Exception {
        Intent intent = new Intent(app, AdvancedDeviceSettingsActivity.class).putExtra("curent_device_intent_name", item);
        AdvancedDeviceSettingsActivity a = settingsScreen = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.menu_list) != null);
        return a;
    }

    /** Taps the menu entry with this text. */
    private static void tapMenu(Activity a, int text) throws Exception {
        waitFor(() -> a.findViewById(R.id.menu_list) != null && row(a.findViewById(R.id.menu_list), R.id.settings_name, a.getString(text)) != null);
        row(a.findViewById(R.id.menu_list), R.id.settings_name, a.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video settings show what the camera holds, and a switched backlight compensation reaches the camera. */
    @Test
    public void changesTheCamerasVideoParameters() throws Exception {
        cam.settings.put("Camera.Param.[0]", "{\"BLCMode\":\"0x00000000\",\"WhiteBalance\":\"0x00000001\",\"DayNightColor\":\"0x00000002\","
                + "\"IrcutSwap\":0,\"PictureFlip\":\"0x00000000\",\"PictureMirror\":\"0x00000000\",\"AeSensitivity\":5}");
        AdvancedDeviceSettingsActivity a = openSettings();
        tapMenu(a, R.string.devices_settings_video_settings);
        waitFor(() -> a.findViewById(R.id.content_view) != null && a.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
        assertTrue(((SwitchCompat) a.findViewById(R.id.day_night_color_switcher)).isChecked());
        assertFalse(((SwitchCompat) a.findViewById(R.id.blc_mode_switcher)).isChecked());
        a.findViewById(R.id.blc_mode_menu).performClick();
        waitFor(() -> cam.settings.get("Camera.Param.[0]").contains("\"BLCMode\":\"0x00000001\""));
        // the other values go back as they were
        assertTrue(cam.settings.get("Camera.Param.[0]").contains("\"AeSensitivity\":5"));
        assertTrue(cam.settings.get("Camera.Param.[0]").contains("\"DayNightColor\":\"0x00000002\""));
    }

    /** The cloud knows the camera's board, the firmware server has a newer image, and the wizard uploads it to the camera. */
    @Test
    public void updatesTheFirmwareFromTheFirmwareServer() throws Exception {
        CloudState.Firmware fw = newerFirmwareFor(cam);

        AdvancedDeviceSettingsActivity a = openSettings();
        tapMenu(a, R.string.devices_settings_maintenance);
        tapMenu(a, R.string.devices_settings_maintenance_firmware_upgrade);
        waitFor(() -> a.findViewById(R.id.update_firmware_button) != null && a.findViewById(R.id.update_firmware_button).isEnabled());
        assertEquals(a.getString(R.string.devices_firmware_warnings_upgrade_available), ((TextView) a.findViewById(R.id.status_text)).getText().toString());
        a.findViewById(R.id.update_firmware_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        upgrade = Robolectric.buildActivity(DeviceFirmwareUpgradeActivity.class, next).setup();
        DeviceFirmwareUpgradeActivity up = upgrade.get();
        up.findViewById(R.id.next_btn).performClick();
        // downloaded, unpacked and sent to the camera; the wizard then waits 30 s for the camera to restart
        waitFor(() -> fw.file.equals(cam.settings.get("firmware")));
        waitFor(() -> up.findViewById(R.id.action_4_progress_bar).getVisibility() == View.VISIBLE);
        for (int stage : new int[] {R.id.action_2_image, R.id.action_3_image}) // sent and installed, not failed
            assertEquals(R.drawable.firm1done, shadowOf(((ImageView) up.findViewById(stage)).getDrawable()).getCreatedFromResId());
    }
}
