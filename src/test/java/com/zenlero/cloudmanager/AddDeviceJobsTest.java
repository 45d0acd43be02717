package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11, 13, 14: adding devices. */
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
}
