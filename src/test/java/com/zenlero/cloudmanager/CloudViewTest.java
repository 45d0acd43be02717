package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 9: the create-view wizard picks cameras of the cloud tree and saves the view preset in the shown folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudState state;
    private CloudServer server;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        AppSettings settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
        settings.setSignedAccount("user@example.com"); // as the account tree's login leaves it
        settings.save();
        server = new CloudServer(state).start(18080, 18081);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The laid-out row of the list whose name reads name. */
    private static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) return list.getChildAt(i);
        return null;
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
        waitFor(() -> chooser.findViewById(R.id.device_list) != null && row(chooser.findViewById(R.id.device_list), "Garage camera") != null);
        row(chooser.findViewById(R.id.device_list), "Garage camera").findViewById(R.id.tree_item).performClick();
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
