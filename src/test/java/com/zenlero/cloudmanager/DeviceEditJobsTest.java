package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15, 16, 17: editing, deleting and sharing a device from its settings screen. */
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
