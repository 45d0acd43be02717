package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import camsim.SimCameras;
import com.zenlero.cloudmanager.devices.IDevice;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the player opens a FUN camera of the camera stand-in and shows it live. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensACameraLive() throws Exception {
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SimCameras.clear();
        SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
        TreeItem root = AppSettings.Companion.getInstance(RuntimeEnvironment.getApplication()).getDeviceTree();
        DeviceItem cam = new DeviceItem();
        cam.setName("Porch camera");
        cam.setAddressIP("camera-2.lan");
        cam.setMediaPort(34567);
        cam.setLogin("admin");
        cam.setConnectionType(1);
        cam.setSdkType(1);
        cam.setChannels(1);
        cam.setParent(root);
        root.getChildren().add(cam);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class);
        intent.putExtra("device", cam);
        intent.putExtra("current_folder_name", root);
        VideoStreamActivity a = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup().get();
        waitFor(() -> a.getState() == VideoStreamActivity.SplitterState.LIVE);
        IDevice dev = a.getDevInterfaces().get(0);
        assertTrue(dev.isLive());
        // the cell shows the camera's live picture, and the live controls are on
        assertEquals(View.VISIBLE, a.getCurrentFragment().getSurfaceAt(0).getVisibility());
        assertTrue(a.findViewById(R.id.snapshot_button).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.error_block).getVisibility());
    }
}
