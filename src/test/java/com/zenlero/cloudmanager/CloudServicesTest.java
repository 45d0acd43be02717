package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.GsonBuilder;
import com.zenlero.cloudmanager.adapters.ChooseQualityAdapter;
import com.zenlero.cloudmanager.devicetree.CloudDevChannels;
import java.util.List;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.ZenleroCloudOldRestAPI;
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeBuilderKt;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Cloud services: each screen opened with the intent the app builds, against the cloud stand-in. */
public class CloudServicesTest extends JobTestBase {
    private CloudState.Device device;
    private CloudDeviceItem item;

    @Before
    public void signedIn() throws Exception {
        long root = state.account("user@example.com").rootGroupId;
        device = state.addDevice("user@example.com", root, 0x0012345678abL, "Garage camera", 0, 1, 1);
        // the session and the device item as the cloud tree holds them after log-in
        ZenleroCloudOldRestAPI api = CloudApiManager.Companion.getInstance(app).getZenleroAPI();
        api.login(new SecurityLoginRequest("user@example.com", "secret1", false, settings.getCloudApiKey(), "2.0")).execute();
        item = (CloudDeviceItem) TreeBuilderKt.buildLocalTree(api.getUserDeviceListDirContent(new GetDeviceListDirContentRequest(root)).execute().body()).getChildren().get(0);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    /** Long-press → Alarms opens the arm screen; tapping the camera arms it with push on and a default schedule. */
    @Test
    public void armsACameraOfTheDevice() throws Exception {
        ArmDeviceActivity a = open(ArmDeviceActivity.class, new Intent().putExtra("curent_device_intent_name", item));
        RecyclerView list = a.findViewById(R.id.channel_list);
        waitFor(() -> a.getArmChannelsAdapter().getItem(0).getGetCameraAlarmsSettingsResponse() != null && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        CloudState.Camera cam = device.device_cameras.get(0);
        waitFor(() -> cam.camera_is_armed);
        assertEquals(1, cam.alarmPresets.size());
        assertTrue(cam.notifications.get(0).getAsJsonObject().get("PUSH").getAsBoolean());
    }

    /** The notification frequency chosen in the dialog is saved for the camera. */
    @Test
    public void savesTheNotificationFrequency() throws Exception {
        CloudAlarmSettingsActivity a = open(CloudAlarmSettingsActivity.class, new Intent()
                .putExtra("cloud_camera_intent_name", item.getCameras().get(0)).putExtra("title_intent_name", "Alarms"));
        waitFor(() -> a.getGetCameraAlarmsSettingsResponse() != null);
        a.findViewById(R.id.notification_frequency_block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.opt4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(() -> device.device_cameras.get(0).notificationFrequency == 15);
    }

    /** Opens the recording schedule, picks Tuesday and types 08:00 to 18:00 on its dial. */
    private CloudRecordingScheduleSettingsActivity setTuesdayFrom8To18() {
        CloudRecordingScheduleSettingsActivity a = open(CloudRecordingScheduleSettingsActivity.class,
                new Intent().putExtra("cloud_camera_id_intent_name", item.getCameras().get(0).getCamera_id()));
        a.findViewById(R.id.tuesday_block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dial = a.findViewById(R.id.viewpager).findViewById(R.id.time_picker);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t, action, dial.getWidth() / 2f, dial.getHeight() / 2f, 0));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.time_text_from)).setText("08:00");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.time_text_to)).setText("18:00");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        return a;
    }

    /** A time range typed for Tuesday becomes that day's recording preset. */
    @Test
    public void setsTheRecordingTimeOfADay() throws Exception {
        setTuesdayFrom8To18();
        CloudState.Camera cam = device.device_cameras.get(0);
        waitFor(() -> cam.recordingPresets.size() == 1);
        assertEquals("[2] 28800 64800", days(cam.recordingPresets.get(0)));
    }

    /** A day of a preset that covers the whole week gets its own time, or is cleared, and the other days keep theirs. */
    @Test
    public void changesOneDayOfAWeekPreset() throws Exception {
        CloudState.Camera cam = device.device_cameras.get(0);
        cam.recordingPresets.add(JsonParser.parseString("{\"preset_id\":" + state.newId() + ",\"camera_id\":" + cam.camera_id
                + ",\"shift_start\":0,\"shift_end\":86399,\"days\":[1,2,3,4,5,6,7]}").getAsJsonObject());
        CloudRecordingScheduleSettingsActivity a = setTuesdayFrom8To18();
        waitFor(() -> cam.recordingPresets.size() == 2);
        assertEquals("[1,3,4,5,6,7] 0 86399", days(cam.recordingPresets.get(0)));
        assertEquals("[2] 28800 64800", days(cam.recordingPresets.get(1)));

        a.findViewById(R.id.wednesday_block).performClick();
        waitFor(() -> a.findViewById(R.id.remove_btn).isEnabled());
        a.findViewById(R.id.remove_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(() -> days(cam.recordingPresets.get(0)).startsWith("[1,4,"));
        assertEquals(2, cam.recordingPresets.size());
    }

    private static String days(JsonObject p) {
        return p.get("days") + " " + p.get("shift_start") + " " + p.get("shift_end");
    }

    /** The time zone picked from the list is set on the device. */
    @Test
    public void setsTheDeviceTimeZone() throws Exception {
        CloudTimezoneSettingsActivity a = open(CloudTimezoneSettingsActivity.class, new Intent()
                .putExtra("cloud_device_hwid_intent_name", GeneralUtilityKt.macStrToLong(item.getAddressMAC())).putExtra("title_intent_name", "Time zone"));
        waitFor(() -> a.findViewById(R.id.timezone_block) != null);
        a.findViewById(R.id.timezone_block).performClick();
        ((EditText) a.findViewById(R.id.filter_search)).setText("Warsaw");
        waitFor(() -> a.findViewById(R.id.timezone_list) != null && find(a.findViewById(R.id.timezone_list), "Europe/Warsaw") != null);
        tapRow(a.findViewById(R.id.timezone_list), "Europe/Warsaw");
        waitFor(() -> device.device_tzname.equals("Europe/Warsaw") && shadowOf(a).getResultCode() == 23);
    }

    /** The cloud link page shows the camera's links; a new security code replaces them and the copy button copies the new link. */
    @Test
    public void renewsAndCopiesTheCloudLink() throws Exception {
        String channels = new GsonBuilder().addSerializationExclusionStrategy(TreeBuilderKt.getSkipRecursiveFieldsStrategy()).create()
                .toJson(List.of(new CloudDevChannels(item, 0)));   // as AdvancedDeviceSettingsQualityListener sends it
        CloudLinkActivity a = open(CloudLinkActivity.class, new Intent().putExtra("cloud_multiply_selection_result_intent_name", channels)
                .putExtra("title_intent_name", "Cloud link").putExtra("quality_type_intent_name", ChooseQualityAdapter.QualityType.HD));
        CloudState.Camera cam = device.device_cameras.get(0);
        TextView link = a.findViewById(R.id.direct_link);
        waitFor(() -> link.getText().toString().contains(cam.securityCode));
        String first = cam.securityCode;
        a.findViewById(R.id.security_code_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(() -> !cam.securityCode.equals(first) && link.getText().toString().contains(cam.securityCode));
        a.findViewById(R.id.direct_link_copy_button).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Opens the monitoring screen and picks the station by its country and name. */
    private CloudMonitoringConfigActivity station(String country, String name) throws Exception {
        CloudMonitoringConfigActivity a = open(CloudMonitoringConfigActivity.class, new Intent()
                .putExtra("cloud_device_hwid_intent_name", GeneralUtilityKt.macStrToLong(item.getAddressMAC())).putExtra("title_intent_name", "Monitoring"));
        waitFor(() -> a.findViewById(R.id.country_list) != null && find(a.findViewById(R.id.country_list), country) != null);
        tapRow(a.findViewById(R.id.country_list), country);
        waitFor(() -> a.findViewById(R.id.station_list) != null && find(a.findViewById(R.id.station_list), name) != null);
        tapRow(a.findViewById(R.id.station_list), name);
        return a;
    }

    /** A station chosen by country and filled in is saved as the device's monitoring settings. */
    @Test
    public void connectsTheDeviceToAMonitoringStation() throws Exception {
        CloudMonitoringConfigActivity a = station("Other", "HTTP");
        waitFor(() -> a.findViewById(R.id.http_server_text) != null);
        ((EditText) a.findViewById(R.id.http_server_text)).setText("https://station.example/alarm");
        a.findViewById(R.id.save_button).performClick();
        waitFor(() -> device.monitoring != null);
        assertEquals("https://station.example/alarm", device.monitoring.getAsJsonObject("configurationSettings").get("serverURL").getAsString());
    }

    /** A station's client number left empty is saved as 0, the number's empty value. */
    @Test
    public void savesAnEmptyClientNumberAsZero() throws Exception {
        CloudMonitoringConfigActivity a = station("Israel", "Shrakrak");
        waitFor(() -> a.findViewById(R.id.shrakrak_client_number_text) != null);
        ((EditText) a.findViewById(R.id.shrakrak_client_number_text)).setText("");
        a.findViewById(R.id.save_button).performClick();
        waitFor(() -> device.monitoring != null);
        assertEquals(0, device.monitoring.getAsJsonObject("configurationSettings").get("client_no").getAsLong());
    }
}
