package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenlero.cloudapi.json.CameraCloud;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.myers.SmartPlugConsumptionActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens built on the choose lists show their rows; a tap gives the screen's answer. */
@RunWith(RobolectricTestRunner.class)
public class ChooseListScreensTest {
    @Test
    public void channelChooserReturnsTappedChannel() {
        CloudDeviceItem dev = new CloudDeviceItem();
        for (String name : new String[]{"Gate", "Yard"}) {
            CameraCloud c = new CameraCloud();
            c.setCamera_name(name);
            dev.getCameras().add(c);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChooseCloudChannelActivity.class).putExtra("curent_device_intent_name", dev);
        ChooseCloudChannelActivity a = Robolectric.buildActivity(ChooseCloudChannelActivity.class, i).setup().get();
        RecyclerView list = a.findViewById(R.id.channel_list);
        assertEquals("Yard", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(35, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("cloud_channel_intent_name", -1));
    }

    @Test
    public void consumptionShowsTwelveMonths() {
        SmartPlugConsumptionActivity a = Robolectric.buildActivity(SmartPlugConsumptionActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.consumption_list);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("January", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
