package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import camsim.SimCameras;
import cloudstub.CloudState;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Editing, deleting and sharing a device from its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditJobsTest extends JobTestBase {
    @Test
    public void editConnectionNameAndFolderOfALocalDevice() throws Exception {
        TreeItem root = settings.getDeviceTree();
        FolderItem yard = new FolderItem();
        yard.setName("Yard");
        yard.setParent(root);
        DeviceItem cam = new DeviceItem();
        cam.setName("Old name");
        cam.setAddressIP("10.0.0.9");
        cam.setLogin("admin");
        cam.setParent(root);
        root.getChildren().add(yard);
        root.getChildren().add(cam);
        settings.saveDevices();

        Intent intent = new Intent(app, EditDeviceActivity.class).putExtra("curent_device_intent_name", cam);
        EditDeviceActivity a = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        type(a, R.id.device_name_text, "Yard recorder");
        type(a, R.id.address_text, "recorder-1.lan:5050");
        type(a, R.id.password_text, "secret");
        a.findViewById(R.id.parent_text).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseParentActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(a).receiveResult(chooser, 3, new Intent().putExtra("current_folder_name", yard));
        a.findViewById(R.id.edit_button).performClick();
        waitFor(a::isFinishing);

        TreeItem saved = reloaded().getDeviceTree();
        TreeItem folder = saved.getChildren().stream().filter(c -> c.getName().equals("Yard")).findFirst().get();
        DeviceItem d = (DeviceItem) folder.getChildren().get(0);
        assertEquals("Yard recorder", d.getName());
        assertEquals(5050, d.getMediaPort());
        assertEquals(SdkType.ZENO.getType(), d.getSdkType());
        assertFalse(saved.getChildren().stream().anyMatch(c -> c instanceof DeviceItem));
    }

    /** The tree's long-press "Settings" on the named item: its settings screen. */
    static AdvancedDeviceSettingsActivity settingsOf(MainActivity main, String name) {
        TreeItem item = main.getDevicesTree().getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().get();
        main.getMDeviceListAdapterListener().onEditClicked(item);
        return Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Waits for the text on the screen, then taps it. */
    static void waitAndTap(Activity a, int text) throws Exception {
        waitFor(() -> find(a.getWindow().getDecorView(), a.getString(text)) != null);
        tap(a.getWindow().getDecorView(), a.getString(text));
    }

    /** From the tree: a cloud camera reached by MAC (its model found by the connector) shows its menu, unreachable ones and a recorder with a wrong password the error. */
    @Test
    @Config(qualifiers = "h1200dp") // the whole menu on screen
    public void settingsOfCloudCamerasReachedByMac() throws Exception {
        long root = state.account("user@example.com").rootGroupId, hwid = GeneralUtilityKt.macStrToLong(
                SimCameras.add(SimCameras.FUN, "camera-3", "127.0.0.1", 34567, "admin", "", 1).mac);
        state.hardware(hwid, SdkType.FUN.getType(), 1);
        state.addDevice("user@example.com", root, hwid, "Gate camera", 0, 1, 1).device_login = "admin";
        state.addDevice("user@example.com", root, 7001, "Garage camera", SdkType.FUN.getType(), 1, 1).device_login = "admin";
        state.hardware.get(7001L).online = false; // the cloud can't reach it
        state.addDevice("user@example.com", root, 7002, "Shed camera", SdkType.FUN.getType(), 1, 1).device_login = "admin";
        state.hardware.get(7002L).relayPort = 1; // reached, but no camera answers behind the relay
        long recorder = GeneralUtilityKt.macStrToLong(SimCameras.add(SimCameras.ZENO, "recorder-4", "127.0.0.1", 8001, "admin", "secret", 4).mac);
        CloudState.Device yard = state.addDevice("user@example.com", root, recorder, "Yard recorder", SdkType.ZENO.getType(), 1, 4);
        yard.device_login = "admin";
        yard.device_password = "wrong";
        state.hardware.get(recorder).relayPort = 8001;
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Garage camera"));

        AdvancedDeviceSettingsActivity a = settingsOf(main, "Gate camera");
        waitAndTap(a, R.string.devices_settings_video_settings);
        waitFor(() -> a.findViewById(R.id.blc_mode_switcher) != null);
        a.onBackPressed();
        waitAndTap(a, R.string.devices_settings_maintenance);
        for (int text : new int[] {R.string.devices_settings_cloud_information, R.string.devices_settings_maintenance_firmware_upgrade})
            waitFor(() -> find(a.getWindow().getDecorView(), a.getString(text)) != null);
        a.getDevInterface().logout();

        for (String[] e : new String[][] {{"Garage camera", main.getString(R.string.connection_errors_offline)},
                {"Shed camera", main.getString(R.string.connection_errors_connection_error)},
                {"Yard recorder", main.getString(R.string.connection_errors_bad_credentials)}}) {
            AdvancedDeviceSettingsActivity b = settingsOf(main, e[0]);
            waitFor(() -> find(b.getWindow().getDecorView(), e[1]) != null);
        }
    }

    /** Picks the folder Yard on the cloud folder chooser that the edit screen's folder field opens, the edited folder greyed. */
    private static void chooseYard(Activity edit) throws Exception {
        edit.findViewById(R.id.parent_text).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Intent toChooser = shadowOf(edit).getNextStartedActivity();
        ChooseCloudParentActivity c = Robolectric.buildActivity(ChooseCloudParentActivity.class, toChooser).setup().get();
        waitFor(() -> find(c.getWindow().getDecorView(), "Yard") != null);
        tap(c.getWindow().getDecorView(), "Yard");
        c.findViewById(R.id.positive_btn).performClick();
        shadowOf(edit).receiveResult(toChooser, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("/Yard", ((TextView) edit.findViewById(R.id.parent_text)).getText().toString());
    }

    /** In the cloud: a folder and a device are moved into another folder. */
    @Test
    public void moveACloudFolderAndADevice() throws Exception {
        long root = state.account("user@example.com").rootGroupId;
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            CloudState.Group g = new CloudState.Group();
            g.id = ids[i] = state.newId();
            g.parentId = root;
            g.name = i == 0 ? "Yard" : "Garage";
            g.owner = "user@example.com";
            state.groups.put(g.id, g);
        }
        state.addDevice("user@example.com", root, 7001, "Garage camera", 0, 1, 1);
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Garage camera"));

        main.getMDeviceListAdapterListener().onEditClicked(main.getDevicesTree().getChildren().stream().filter(c -> c.getName().equals("Garage")).findFirst().get());
        EditCloudFolderActivity folder = Robolectric.buildActivity(EditCloudFolderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        chooseYard(folder);
        folder.findViewById(R.id.edit_button).performClick();
        waitFor(() -> state.groups.get(ids[1]).parentId == ids[0]);

        AdvancedDeviceSettingsActivity a = settingsOf(main, "Garage camera");
        waitAndTap(a, R.string.devices_settings_connection_settings);
        chooseYard(Robolectric.buildActivity(EditCloudDeviceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get());
    }

    @Test
    public void deleteACloudDeviceFromItsSettings() throws Exception {
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Garage camera"));
        TreeItem cam = main.getDevicesTree().getChildren().stream().filter(c -> c.getName().equals("Garage camera")).findFirst().get();
        main.getMDeviceListAdapterListener().onEditClicked(cam); // the long-press menu's "Settings"
        Intent opened = shadowOf(main).getNextStartedActivity();
        AdvancedDeviceSettingsActivity a = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, opened).setup().get();
        String delete = a.getString(R.string.devices_settings_delete_device);
        waitFor(() -> find(a.getWindow().getDecorView(), delete) != null);
        tap(a.getWindow().getDecorView(), delete);
        waitFor(() -> a.findViewById(R.id.delete_btn) != null);
        a.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.zenlero.pro.R.id.positive_btn).performClick();
        waitFor(a::isFinishing);
        assertFalse(state.devices.containsKey(7001L));

        shadowOf(main).receiveResult(opened, shadowOf(a).getResultCode(), null);
        waitFor(() -> !screen(main.getWindow().getDecorView()).contains("Garage camera"));
    }

    @Test
    public void shareACloudCameraWithAnotherUser() throws Exception {
        long camera = state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1)
                .device_cameras.get(0).camera_id;
        state.addAccount("friend@example.com", "secret3", true);
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Garage camera"));

        // as the device settings' "Shared access" starts it for a one-camera device
        Intent intent = new Intent(app, ShareAccountsListActivity.class).putExtra("cloud_camera_id_intent_name", camera);
        ShareAccountsListActivity list = Robolectric.buildActivity(ShareAccountsListActivity.class, intent).setup().get();
        Intent[] opened = {null};
        waitFor(() -> opened[0] != null || (opened[0] = shadowOf(list).getNextStartedActivity()) != null); // no shares yet: the share screen opens
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class, opened[0]).setup().get();
        type(share, R.id.email_text, "friend@example.com");
        share.findViewById(R.id.add_button).performClick();
        waitFor(share::isFinishing);
        assertTrue(state.shares.stream().anyMatch(x -> x.cameraId == camera && x.email.equals("friend@example.com") && x.live));

        shadowOf(list).receiveResult(opened[0], shadowOf(share).getResultCode(), null);
        waitFor(() -> screen(list.getWindow().getDecorView()).contains("friend@example.com"));
    }
}
