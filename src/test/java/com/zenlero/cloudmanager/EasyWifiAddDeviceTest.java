package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import camsim.SimCameras;
import androidx.recyclerview.widget.RecyclerView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The "Wireless connect" wizard, from the main screen's add menu to the new device in the account's tree. */
@RunWith(RobolectricTestRunner.class)
public class EasyWifiAddDeviceTest extends JobTestBase {
    private Intent toWizard;

    /** The phone on the Wi-Fi network "Home", location permitted; the signed-in account's tree; the wizard opened from the add menu. */
    private EasyWifiAddDeviceActivity wizard(MainActivity main) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(List.of(home));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> listLoaded(main) && main.findViewById(R.id.fab).hasOnClickListeners() && settings.getCurrentHome() != null);
        main.findViewById(R.id.fab).performClick();
        RecyclerView sheet = main.getBottomSheetDialog().findViewById(R.id.bottom_menu);
        tapTitled(sheet, main.getString(R.string.devices_add_device));
        tapTitled(sheet, main.getString(R.string.wizards_wirelessconnect_title));
        toWizard = shadowOf(main).getNextStartedActivity();
        EasyWifiAddDeviceActivity a = Robolectric.buildActivity(EasyWifiAddDeviceActivity.class, toWizard).setup().get();
        next(a); // hello
        return a;
    }

    private static void next(EasyWifiAddDeviceActivity a) throws Exception {
        waitFor(() -> a.getNextEnabled());
        a.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera joined to the Wi-Fi by quick config, updated, given a new password and named, stands in the account's tree. */
    @Test
    public void addsAWifiCameraWithItsNewPassword() throws Exception {
        SimCameras.Cam cam = SimCameras.add(SimCameras.FUN, "cam-7", "127.0.0.2", 34567, "admin", "", 1);
        newerFirmwareFor(cam);
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EasyWifiAddDeviceActivity a = wizard(main);
        tapTitled(a.findViewById(R.id.device_type_list), a.getString(R.string.wizards_wirelessconnect_select_device_cloud_robot));
        waitFor(() -> a.findViewById(R.id.password_text) != null);
        type(a, R.id.password_text, "home-wifi");
        for (int page = 0; page < 3; page++) next(a); // the Wi-Fi; the camera booted, reset
        a.findViewById(R.id.menu_timer).performClick(); // no wait for its restart
        next(a);
        waitFor(() -> a.findViewById(R.id.firmware_block) != null);
        next(a); // update the firmware; the camera restarts
        waitFor(60, () -> a.findViewById(R.id.password_confirm_text) != null);
        type(a, R.id.password_text, "new-pass-1");
        type(a, R.id.password_confirm_text, "new-pass-1");
        next(a);
        waitFor(() -> a.findViewById(R.id.name_text) != null);
        type(a, R.id.name_text, "Porch camera");
        next(a);
        next(a); // done
        shadowOf(main).receiveResult(toWizard, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Porch camera"));
        assertEquals("new-pass-1", cam.password);
        assertEquals("new-pass-1", state.devices.get(GeneralUtilityKt.macStrToLong(cam.mac)).device_password);
    }

    /** A smart plug in pairing mode, paired by EZ mode and named in the wizard, stands in the account's tree. */
    @Test
    public void pairsASmartPlugIntoTheTree() throws Exception {
        signIn("user@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EasyWifiAddDeviceActivity a = wizard(main);
        tapTitled(a.findViewById(R.id.device_type_list), a.getString(R.string.wizards_wirelessconnect_smart_plug));
        shadowOf(Looper.getMainLooper()).idle();
        tapTitled(a.findViewById(R.id.relay_list_type), a.getString(R.string.wizards_wirelessconnect_smart_plug_smart_plug_eu));
        waitFor(() -> a.findViewById(R.id.password_text) != null);
        type(a, R.id.password_text, "home-wifi");
        next(a);
        next(a); // the plug is reset
        DeviceBean plug = new DeviceBean();
        plug.productId = "smartplug_eu";
        plug.dps.put("1", false);
        TuyaHomeSdk.offerDevice(plug);
        waitFor(() -> a.findViewById(R.id.name_text) != null);
        type(a, R.id.name_text, "Kettle plug");
        next(a);
        next(a); // done
        shadowOf(main).receiveResult(toWizard, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("Kettle plug"));
    }
}
