package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudState;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonParser;
import com.zenlero.cloudapi.utils.CloudUtilsKt;
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootErrorFragment;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.firmwareupdatefragments.FirmwareErrorFragment;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.restorepasswordfragments.RestorePasswordSuccessFragment;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Wizard hosts started as the app starts them, walked with their own buttons against the cloud stand-in. */
public class WizardHostsTest extends JobTestBase {
    private static final String ME = "user@example.com";

    @Before
    public void signedIn() {
        // signed in earlier: the first protected call logs in again with the saved password
        signIn(ME, "secret1");
        settings.setSignedAccount(ME); // as the account tree's login leaves it
        settings.save();
    }

    private <T extends Activity> T launch(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void restorePasswordRefusesAnUnknownMailThenSendsANewPassword() throws Exception {
        Intent intent = new Intent(app, RestorePasswordActivity.class).putExtra("user_email_intent_name", "nobody@example.com");
        RestorePasswordActivity a = launch(RestorePasswordActivity.class, intent);
        a.findViewById(R.id.restore_password_button).performClick();
        TextInputLayout email = a.findViewById(R.id.email_block);
        waitFor(() -> email.getError() != null);
        assertEquals(a.getString(CloudUtilsKt.getCloudError(204)), email.getError().toString());

        ((TextView) a.findViewById(R.id.email_text)).setText(ME);
        a.findViewById(R.id.restore_password_button).performClick();
        waitFor(() -> shown(a) instanceof RestorePasswordSuccessFragment);
        assertEquals(state.account(ME).password, state.lastMail(ME).text);
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cloudRebootOfADeviceTheCloudDoesNotKnowEndsOnTheErrorPage() throws Exception {
        CloudDeviceItem dev = new CloudDeviceItem();
        dev.setSdkType(SdkType.VIRTUAL.getType());
        dev.setAddressMAC(GeneralUtilityKt.macLongToStr(0x0200000000AAL));
        Intent intent = new Intent(app, DeviceCloudRebootActivity.class).putExtra("curent_device_intent_name", dev);
        DeviceCloudRebootActivity a = launch(DeviceCloudRebootActivity.class, intent);
        a.findViewById(R.id.next_btn).performClick();   // sends the reboot request
        waitFor(a::getNextEnabled);
        a.findViewById(R.id.next_btn).performClick();   // shows what went wrong
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof CloudRebootErrorFragment);
        assertEquals(a.getString(R.string.common_buttons_retry), ((TextView) a.findViewById(R.id.next_text)).getText().toString());
    }

    /** Account services: picks the service in row `row`, the account's one camera, and walks that service's wizard. */
    private FragmentActivity subscribe(int row) throws Exception {
        CloudState.Device d = state.addDevice(ME, state.account(ME).rootGroupId, 7001, "Garage camera", 0, 1, 1);
        state.account(ME).realAmount = 1000;
        ChooseSubscriptionTypeActivity types = launch(ChooseSubscriptionTypeActivity.class, new Intent(app, ChooseSubscriptionTypeActivity.class));
        ((RecyclerView) types.findViewById(R.id.subscription_type_list)).getChildAt(row).performClick();
        Intent pick = shadowOf(types).getNextStartedActivityForResult().intent;
        ChooseMultiplyCloudCamerasActivity chooser = launch(ChooseMultiplyCloudCamerasActivity.class, pick);
        waitFor(() -> chooser.findViewById(R.id.device_list) != null && ((RecyclerView) chooser.findViewById(R.id.device_list)).getChildCount() > 0);
        ((RecyclerView) chooser.findViewById(R.id.device_list)).getChildAt(0).findViewById(R.id.tree_item).performClick();
        chooser.findViewById(R.id.save_button).performClick();
        assertEquals(17, shadowOf(chooser).getResultCode());
        // the chooser's result as the account screen's activity gets it
        Method result = ChooseSubscriptionTypeActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(types, 1, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent start = shadowOf(types).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        FragmentActivity w = launch((Class<FragmentActivity>) Class.forName(start.getComponent().getClassName()), start);
        waitFor(() -> shown(w) != null);
        w.findViewById(row == 0 ? R.id.cloud_recording_switcher_block : R.id.cloud_streaming_switcher_block).performClick(); // the camera has none yet: turn it on
        w.findViewById(R.id.next_btn).performClick();   // plan chosen: the balance covers it
        waitFor(() -> shown(w).getClass().getSimpleName().equals("SubscriptionChangeListFragment"));
        w.findViewById(R.id.next_btn).performClick();   // apply: pays for the camera
        waitFor(() -> shown(w).getClass().getSimpleName().equals("SubscriptionSuccessFragment"));
        assertTrue(state.account(ME).realAmount < 1000);
        assertEquals(d.device_cameras.get(0).camera_has_cloud_recording, row == 0);
        return w;
    }

    @Test
    public void cloudRecordingWizardPaysForTheChosenCamera() throws Exception {
        assertTrue(subscribe(0) instanceof CloudRecordingConfigActivity);
    }

    @Test
    public void cloudStreamingWizardPaysForTheChosenCamera() throws Exception {
        assertTrue(subscribe(1) instanceof CloudStreamingConfigActivity);
    }

    @Test
    public void firmwareUpgradeOfADeviceTheCloudDoesNotKnowEndsOnTheErrorPage() throws Exception {
        CloudDeviceItem dev = new CloudDeviceItem();
        dev.setSdkType(SdkType.VIRTUAL.getType());
        dev.setAddressMAC(GeneralUtilityKt.macLongToStr(0x0200000000ACL));
        Intent intent = new Intent(app, DeviceFirmwareUpgradeActivity.class).putExtra("curent_device_intent_name", dev);
        DeviceFirmwareUpgradeActivity a = launch(DeviceFirmwareUpgradeActivity.class, intent);
        a.findViewById(R.id.next_btn).performClick();   // asks the cloud what the device runs
        waitFor(a::getNextEnabled);
        a.findViewById(R.id.next_btn).performClick();   // shows what went wrong
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof FirmwareErrorFragment);
        a.findViewById(R.id.close_btn).performClick();
        assertEquals(14, shadowOf(a).getResultCode());
    }

    @Test
    public void satelEventsPageShowsThePanelLogAndItsTroubles() throws Exception {
        long hwid = 0x0200000000BBL;
        CloudState.Device d = state.addDevice(ME, state.account(ME).rootGroupId, hwid, "Alarm panel", 0, 5, 1);
        d.external = JsonParser.parseString("{\"configurationType\":\"satel\",\"configurationSettings\":{\"storeDevicePinCode\":false}}").getAsJsonObject();
        d.panel = new CloudState.Panel();
        d.panel.events.add(JsonParser.parseString("{\"event_class\":1,\"id\":1,\"timestamp\":\"2026-01-02T03:04:05\",\"description\":\"partition 1 armed\"}").getAsJsonObject());
        d.panel.troubles.add(JsonParser.parseString("{\"id\":2,\"description\":\"mains lost\"}").getAsJsonObject());

        CloudDeviceItem item = new CloudDeviceItem();
        item.setName("Alarm panel");
        item.setDeviceType(5);
        item.setAddressMAC(GeneralUtilityKt.macLongToStr(hwid));
        CloudSatelActivity a = launch(CloudSatelActivity.class, new Intent(app, CloudSatelActivity.class).putExtra("device", item));
        waitFor(() -> a.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE); // the panel's state is in
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_log);
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("partition 1 armed"));
        TabLayout tabs = a.findViewById(R.id.events_tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        tabs.getTabAt(1).select();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains(a.getString(R.string.devices_settings_external_devices_satel_troubles_2_no_ac_power)));
        a.closeActivity();
    }
}
