package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import cloudstub.CloudState;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The create-view wizard picks cameras of the cloud tree and saves the view preset in the shown folder. */
public class CloudViewTest extends JobTestBase {
    @Before
    public void signedIn() {
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        signIn("user@example.com", "secret1");
        settings.setSignedAccount("user@example.com"); // as the account tree's login leaves it
        settings.save();
    }

    @Test
    public void viewOfAPickedCameraIsSavedInTheShownFolder() throws Exception {
        FolderItem shown = new FolderItem(); // the cloud root the device list shows, as MainActivity passes it
        shown.setCloudID(state.account("user@example.com").rootGroupId);
        shown.setName("user@example.com");
        AddCloudViewActivity wizard = Robolectric.buildActivity(AddCloudViewActivity.class,
                new Intent(app, AddCloudViewActivity.class).putExtra("current_folder_name", shown)).setup().get();
        wizard.findViewById(R.id.next_btn).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        ChooseMultiplyCloudCamerasActivity chooser = Robolectric.buildActivity(ChooseMultiplyCloudCamerasActivity.class, pick.intent).setup().get();
        waitFor(() -> chooser.findViewById(R.id.device_list) != null && row(chooser.findViewById(R.id.device_list), R.id.name, "Garage camera") != null);
        row(chooser.findViewById(R.id.device_list), R.id.name, "Garage camera").findViewById(R.id.tree_item).performClick();
        chooser.findViewById(R.id.next_btn).performClick();
        assertEquals(17, shadowOf(chooser).getResultCode());

        shadowOf(wizard).receiveResult(pick.intent, 17, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) wizard.findViewById(R.id.name_text)).setText("Yard");
        wizard.findViewById(R.id.next_btn).performClick();
        waitFor(wizard::isFinishing);
        assertEquals(1, shadowOf(wizard).getResultCode());
        CloudState.View view = state.views.values().iterator().next();
        assertEquals("Yard", view.name);
        assertEquals(shown.getCloudID(), view.groupId);
        assertEquals(state.devices.get(7001L).device_cameras.get(0).camera_id, view.cameras.get(0)[0]);
    }
}
