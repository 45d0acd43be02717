package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.zenlero.cloudmanager.easywififragments.EasyWifiChooseDeviceStep2_2;
import com.zenlero.cloudmanager.easywififragments.EasyWifiHelloStep1;
import java.io.Serializable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Wi-Fi add wizard, started as the main screen starts it, moves from its hello step to the device choice on next. */
@RunWith(RobolectricTestRunner.class)
public class EasyWifiAddDeviceTest {
    @Test
    public void nextWalksFromHelloToChooseDevice() {
        // Permissions are not granted yet (first run): the wizard asks for them and the location check waits for
        // the answer. With them granted, the location check needs the Play services version in the manifest.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EasyWifiAddDeviceActivity.class);
        intent.putExtra("current_folder_name", (Serializable) null);
        intent.putExtra("is_cloud_tree_intent_name", false);
        EasyWifiAddDeviceActivity a = Robolectric.buildActivity(EasyWifiAddDeviceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_block) instanceof EasyWifiHelloStep1);
        a.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.getCurrentIndex());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_block) instanceof EasyWifiChooseDeviceStep2_2);
    }
}
