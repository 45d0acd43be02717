package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.zenlero.cloudmanager.myers.alarms.MyersAlarmScheduleSettingsActivity;
import org.robolectric.shadows.ShadowDialog;
import android.widget.TextView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.optimus.lock.api.ITuyaLockManager;
import com.tuya.smart.optimus.lock.api.bean.TempPassword;
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.zenlero.cloudmanager.devicetree.DeviceType;
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem;
import com.zenlero.cloudmanager.myers.SmartLockActivity;
import com.zenlero.cloudmanager.myers.SmartMeterActivity;
import com.zenlero.cloudmanager.myers.SmartReedSwitchActivity;
import com.zenlero.cloudmanager.myers.SmartRelayActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tuya devices: a device paired into the user's home, its screen opened as a tap in the cloud tree opens it. */
@RunWith(RobolectricTestRunner.class)
public class TuyaDevicesTest extends JobTestBase {

    /** The intent CloudListAdapterListener.onTap builds for a Tuya device of this type. */
    private static <T extends Activity> T open(Class<T> type, String devId, DeviceType kind) {
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setTuyaId(devId);
        item.setDeviceType(kind.getType());
        item.setOnline(true);
        item.setSdkType(com.zenlero.cloudmanager.devices.SdkType.TUYA.getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("device", item).putExtra("current_folder_name", new com.zenlero.cloudmanager.devicetree.TreeItem());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    private static Object dp(String devId, String id) {
        return TuyaHomeSdk.getDataInstance().getDeviceBean(devId).dps.get(id);
    }

    /** A tap on a channel button of the 12 V relay switches that channel; one on the main button ("All") switches all four on. */
    @Test
    public void relayChannelButtonSwitchesTheChannel() {
        String id = pairTuya("owner", "Device", "smartrelay4_12v", Map.of("1", false, "2", false, "3", false, "4", false)).devId;
        SmartRelayActivity a = open(SmartRelayActivity.class, id, DeviceType.SMART_RELAY12V);
        touch(a.findViewById(R.id.button2));
        assertEquals(true, dp(id, "2"));
        assertEquals(false, dp(id, "1"));
        touch(a.findViewById(R.id.mainButton));
        for (int text : new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4})
            assertEquals(a.getColor(R.color.remote_control_shadow_color), ((TextView) a.findViewById(text)).getCurrentTextColor());
    }

    /** The relay's settings page opens from its screen and puts the relay in interlock mode. */
    @Test
    public void relaySettingsPageChangesTheMode() {
        String id = pairTuya("owner", "Device", null, Map.of("1", false, "102", "inching")).devId;
        SmartRelayActivity a = open(SmartRelayActivity.class, id, DeviceType.SMART_RELAY12V);
        a.findViewById(R.id.settings_btn).performClick();
        AdvancedDeviceSettingsActivity s = Robolectric.buildActivity(AdvancedDeviceSettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        row(s.findViewById(R.id.menu_list), R.id.settings_name, s.getString(R.string.devices_settings_relay_settings)).performClick();
        idle();
        ((android.widget.Spinner) s.findViewById(R.id.relay_mode_list)).setSelection(2);
        idle();
        assertEquals("interlock", dp(id, "102"));
    }

    /** The reed switch screen follows the sensor: opening the door shows it open. */
    @Test
    public void reedSwitchShowsTheDoorOpened() {
        String id = pairTuya("owner", "Device", "reed_switch", Map.of("1", false, "2", 90)).devId;
        SmartReedSwitchActivity a = open(SmartReedSwitchActivity.class, id, DeviceType.SMART_REED_SWITCH);
        TextView status = a.findViewById(R.id.status);
        assertEquals(a.getString(R.string.wizards_wirelessconnect_smart_sensor_reed_switch_closed), status.getText().toString());
        TuyaHomeSdk.newDeviceInstance(id).publishDps("{\"1\":true}", new IResultCallback() {   // the sensor reports
            public void onError(String code, String error) { }
            public void onSuccess() { }
        });
        idle();
        assertEquals(a.getString(R.string.wizards_wirelessconnect_smart_sensor_reed_switch_open), status.getText().toString());
    }

    /** Alarm notifications switched off in the reed switch's alarm settings stay off, as reopening shows. */
    @Test
    public void reedSwitchAlarmNotificationsStayOff() {
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setTuyaId(pairTuya("owner", "Device", "reed_switch", Map.of("1", false, "2", 90)).devId);
        item.setDeviceType(DeviceType.SMART_REED_SWITCH.getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmSettingsReedSwitchActivity.class).putExtra("curent_device_intent_name", item);
        Activity a = Robolectric.buildActivity(AlarmSettingsReedSwitchActivity.class, intent).setup().get();
        idle();
        a.findViewById(R.id.door_open_block).performClick();
        idle();
        a.findViewById(R.id.low_battery_block).performClick();
        idle();
        Activity b = Robolectric.buildActivity(AlarmSettingsReedSwitchActivity.class, intent).setup().get();
        idle();
        List<Boolean> on = new ArrayList<>();
        for (int s : new int[] {R.id.door_open_switcher, R.id.door_close_switcher, R.id.low_battery_switcher}) on.add(((Checkable) b.findViewById(s)).isChecked());
        assertEquals(List.of(false, true, false), on);
    }

    /** The lock screen shows a dynamic password and adds a temporary one to the lock. */
    @Test
    public void smartLockMakesPasswords() {
        String id = pairTuya("owner", "Device", "smartlock", Map.of("1", false)).devId;
        SmartLockActivity a = open(SmartLockActivity.class, id, DeviceType.SMART_LOCK);
        a.findViewById(R.id.create_fast_password).performClick();
        idle();
        assertTrue(((TextView) a.findViewById(R.id.fast_password_text)).getText().toString().matches("\\d{8}"));
        ((EditText) a.findViewById(R.id.temp_password_text)).setText("4711");
        a.findViewById(R.id.add_temp_password).performClick();
        idle();
        List<String> kept = new ArrayList<>();
        TuyaOptimusSdk.getManager(ITuyaLockManager.class).getWifiLock(id).getTempPasswords(new ITuyaResultCallback<List<TempPassword>>() {
            public void onSuccess(List<TempPassword> l) { for (TempPassword p : l) kept.add(p.password); }
            public void onError(String code, String msg) { }
        });
        idle();
        assertEquals(List.of("4711"), kept);
    }

    /** The power meter's switch turns the supply on, and once the meter reports it on, off again. */
    @Test
    public void powerMeterSwitchTurnsTheSupplyOnAndOff() {
        String id = pairTuya("owner", "Device", "power_meter", Map.of("16", false, "12", false)).devId;
        SmartMeterActivity a = open(SmartMeterActivity.class, id, DeviceType.SMART_POWER_METER);
        a.findViewById(R.id.button1).performClick();
        idle();
        assertEquals(true, dp(id, "16"));
        a.findViewById(R.id.button1).performClick();
        idle();
        assertEquals(false, dp(id, "16"));
    }

    /** Alarms wanted 07:30-19:00 on Mondays become a do-not-disturb preset of the camera from 19:00 to 07:30, copied to Tuesdays. */
    @Test
    public void alarmScheduleSetsQuietHours() {
        String id = pairTuya("owner", "Device", "battery_camera", Map.of("1", false)).devId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyersAlarmScheduleSettingsActivity.class).putExtra("tuya_device_id_intent_name", id);
        MyersAlarmScheduleSettingsActivity a = Robolectric.buildActivity(MyersAlarmScheduleSettingsActivity.class, intent).setup().get();
        idle();
        a.findViewById(R.id.monday_block).performClick();
        idle();
        View dial = a.findViewById(R.id.viewpager).findViewById(R.id.time_picker);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t, action, dial.getWidth() / 2f, dial.getHeight() / 2f, 0));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.time_text_from)).setText("07:30");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.time_text_to)).setText("19:00");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        idle();
        a.findViewById(R.id.copy_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.day_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        idle();
        List<String> quiet = new ArrayList<>();
        TuyaHomeSdk.getMessageInstance().getDNDList(new ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>>() {
            public void onSuccess(ArrayList<DeviceAlarmNotDisturbVO> l) { for (DeviceAlarmNotDisturbVO p : l) if (p.devIds.contains(id)) quiet.add(p.loops + " " + p.startTime + "-" + p.endTime); }
            public void onError(String code, String msg) { }
        });
        idle();
        assertEquals(List.of("0100000 19:00-07:30", "0010000 19:00-07:30"), quiet);
    }
}
