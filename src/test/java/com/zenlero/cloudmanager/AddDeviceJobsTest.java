package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import camsim.SimCameras;
import androidx.recyclerview.widget.RecyclerView;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.ConnectionType;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding devices by hand, from the LAN search, and copying a local one to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest extends JobTestBase {
    @Test
    public void addManuallyDetectsTheSdk() throws Exception {
        TreeItem root = settings.getDeviceTree();
        Intent intent = new Intent(app, AddDeviceActivity.class).putExtra("current_folder_name", root);
        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        type(a, R.id.edit_address, "recorder-1.lan:5050");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> a.findViewById(R.id.login_text) != null);
        type(a, R.id.login_text, "admin");
        type(a, R.id.password_text, "secret");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> a.findViewById(R.id.name_text) != null);
        type(a, R.id.name_text, "Yard recorder");
        a.findViewById(R.id.next_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());

        DeviceItem d = (DeviceItem) reloaded().getDeviceTree().getChildren().stream()
                .filter(c -> c.getName().equals("Yard recorder")).findFirst().get();
        assertEquals(SdkType.ZENO.getType(), d.getSdkType());
        assertEquals(8, d.getChannels());
        assertEquals("recorder-1.lan", d.getAddressIP());
    }

    /** Address, credentials and name steps of an add screen, for a device given by its MAC. */
    private void addByMac(Class<? extends AddDeviceActivityAbstract> screen, TreeItem folder, String mac, String password, String name) throws Exception {
        AddDeviceActivityAbstract a = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("current_folder_name", folder)).setup().get();
        type(a, R.id.edit_address, mac);
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> a.findViewById(R.id.login_text) != null);
        type(a, R.id.login_text, "admin");
        type(a, R.id.password_text, password);
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> a.findViewById(R.id.name_text) != null);
        type(a, R.id.name_text, name);
        a.findViewById(R.id.next_btn).performClick();
        waitFor(a::isFinishing);
    }

    /** By MAC through the cloud's relay: a recorder the cloud has no model for to the local tree, a FUN camera to the cloud. */
    @Test
    public void addByMacThroughTheCloudRelay() throws Exception {
        SimCameras.Cam rec = SimCameras.add(SimCameras.ZENO, "recorder-2", "127.0.0.1", 8000, "admin", "secret", 4);
        SimCameras.Cam cam = SimCameras.add(SimCameras.FUN, "camera-3", "127.0.0.1", 34567, "admin", "pass", 1);
        state.hardware(GeneralUtilityKt.macStrToLong(rec.mac), 0, 0).relayPort = 8000; // where the relay reaches it, whatever SDK is tried
        state.hardware(GeneralUtilityKt.macStrToLong(cam.mac), SdkType.FUN.getType(), 1);
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getDevicesTree() != null && main.getDevicesTree().getCloudID() > 0);
        addByMac(AddCloudDeviceActivity.class, main.getDevicesTree(), cam.mac, "pass", "Gate camera");
        main.updateCloudDir();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Gate camera"));

        settings.setCurrentAccount(""); // the local tree
        addByMac(AddDeviceActivity.class, settings.getDeviceTree(), rec.mac, "secret", "Shed recorder");
        MainActivity local = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(local.getWindow().getDecorView()).contains("Shed recorder"));
        DeviceItem d = (DeviceItem) settings.getDeviceTree().getChildren().stream()
                .filter(c -> c.getName().equals("Shed recorder")).findFirst().get();
        assertEquals(SdkType.ZENO.getType(), d.getSdkType());
        assertEquals(4, d.getChannels());
        local.getMDeviceListAdapterListener().onEditClicked(d); // its settings connect through the relay too
        AdvancedDeviceSettingsActivity s = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, shadowOf(local).getNextStartedActivity()).setup().get();
        DeviceEditJobsTest.waitAndTap(s, R.string.devices_settings_maintenance);
    }

    @Test
    public void copyALocalDeviceToTheCloud() throws Exception {
        signIn("user@example.com", "secret1");
        settings.setCurrentAccount("");
        TreeItem root = settings.getDeviceTree();
        DeviceItem cam = new DeviceItem();
        cam.setName("Yard recorder");
        cam.setAddressMAC("00:11:22:33:44:55");
        cam.setConnectionType(ConnectionType.MAC.getType());
        cam.setLogin("admin");
        cam.setPassword("secret");
        cam.setParent(root);
        root.getChildren().add(cam);
        settings.saveDevices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Yard recorder"));

        main.getMDeviceListAdapterListener().onEditClicked(cam); // the long-press menu's "Settings"
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        AdvancedDeviceSettingsActivity s = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, toSettings).setup().get();
        String connection = s.getString(R.string.devices_settings_connection_settings);
        waitFor(() -> find(s.getWindow().getDecorView(), connection) != null);
        tap(s.getWindow().getDecorView(), connection);
        Intent toEdit = shadowOf(s).getNextStartedActivity();
        EditDeviceActivity e = Robolectric.buildActivity(EditDeviceActivity.class, toEdit).setup().get();
        e.addToCloud(); // the "Add to cloud" item of its popup menu (offered for MAC devices)
        shadowOf(s).receiveResult(toEdit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        shadowOf(main).receiveResult(toSettings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

        Intent[] toAdd = {null};
        waitFor(() -> { // the first start also opens the player of the tree's only device
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) toAdd[0] = next;
            return toAdd[0] != null && toAdd[0].getComponent().getClassName().equals(AddCloudDeviceActivity.class.getName());
        });
        assertEquals("user@example.com", settings.getCurrentAccount()); // signed in to the account
        AddCloudDeviceActivity a = Robolectric.buildActivity(AddCloudDeviceActivity.class, toAdd[0]).setup().get();
        assertEquals("00:11:22:33:44:55", ((TextView) a.findViewById(R.id.edit_address)).getText().toString());
        a.findViewById(R.id.next_btn).performClick();
        waitFor(() -> a.findViewById(R.id.login_text) != null);
        assertEquals("admin", ((TextView) a.findViewById(R.id.login_text)).getText().toString());
        assertEquals("secret", ((TextView) a.findViewById(R.id.password_text)).getText().toString());
    }

    @Test
    public void lanSearchAddsTheFoundDevice() throws Exception {
        String mac = SimCameras.all().get(0).mac;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startLANActivity(); // the add menu's "Search in LAN"
        Intent toSearch = shadowOf(main).getNextStartedActivity();
        AddDeviceLANActivity lan = Robolectric.buildActivity(AddDeviceLANActivity.class, toSearch).setup().get();
        RecyclerView found = lan.findViewById(R.id.device_list);
        waitFor(() -> found.getChildCount() > 0 && screen(found).contains(mac));
        found.getChildAt(0).performClick();
        shadowOf(main).receiveResult(toSearch, shadowOf(lan).getResultCode(), shadowOf(lan).getResultIntent());

        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(mac, ((TextView) a.findViewById(R.id.edit_address)).getText().toString());
        a.findViewById(R.id.next_btn).performClick(); // the found MAC is taken as the address
        waitFor(() -> a.findViewById(R.id.login_text) != null);
        assertEquals(mac, a.getDevice().getAddressMAC());
        assertEquals(ConnectionType.MAC.getType(), a.getDevice().getConnectionType());
    }
}
