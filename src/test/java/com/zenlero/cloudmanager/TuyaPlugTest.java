package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.Timer;
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug;
import com.zenlero.cloudmanager.devices.ITuyaInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A plug is paired into the user's home through the EZ activator (the stand-in's
 * offerDevice puts it in pairing mode), then switched through the app's device class, which
 * publishes its data point; the stand-in keeps the new state and reports it back to the app.
 */
public class TuyaPlugTest extends JobTestBase {
    @Test
    public void switchingAPlugChangesTheDeviceStateAndReportsIt() {
        String devId = pairTuya("plug-owner", "Plug", null, Map.of("1", false)).devId;

        DeviceTuyaSmartPlug plug = new DeviceTuyaSmartPlug(Robolectric.buildActivity(Activity.class).setup().get(), settings.getCurrentHome().homeId, devId);
        List<String> reported = new ArrayList<>();
        plug.setTuyaSmartPlugListener(new DeviceTuyaSmartPlug.TuyaSmartPlugListener() {
            public void onRelayChanged(int index, boolean state) { reported.add(index + " " + state); }
            public void onAutoPowerOffStateChanged(boolean state) { }
            public void onTurnRelayOnOnPowerChanged(boolean state) { }
            public void onRelayIntervalChanged(int interval) { }
            public void onRelayModeChanged(ITuyaInterface.SwitchMode mode) { }
            public void onError(String error, String msg) { }
            public void onRelayNameChanged(int index, String name) { }
            public void onRelayTimerChanged(int index, int time) { }
            public void onRelayTaskReceived(ArrayList<Timer> task) { }
            public void onRelayTaskAdded(Timer task) { }
            public void onRelayTaskRemoved(Timer task) { }
            public void onRelayTaskUpdated(Timer task) { }
            public void onAmperChanged(int value) { }
            public void onVoltsChanged(int value) { }
            public void onWattsChanged(int value) { }
            public void onPowerOnStateChanged(DeviceTuyaSmartPlug.PowerOnState state) { }
        });
        plug.toggleSwitch(true);
        idle();

        assertEquals(true, TuyaHomeSdk.getDataInstance().getDeviceBean(devId).dps.get("1"));
        assertEquals(true, plug.getSwitchState());
        assertEquals(List.of("1 true"), reported);
    }
}
