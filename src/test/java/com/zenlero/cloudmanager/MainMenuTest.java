package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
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

/** Jobs 3, 52 and the device-list menu: the drawer switches the main screen, the FAB's bottom sheet opens the add screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        AppSettings settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        CloudState state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        state.partnerPages.put(settings.getContactsPartnerID(), "<html><body>Installer: 555-0100</body></html>");
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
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

    /** Taps the row of a menu list (drawer or bottom sheet) whose title reads name. */
    static boolean tap(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View v = row.findViewById(R.id.title);
            if (row.getVisibility() != View.VISIBLE || !name.equals(((TextView) v).getText().toString())) continue;
            while (!v.hasOnClickListeners() && v != row) v = (View) v.getParent(); // the tap lands on the title's row
            return v.performClick();
        }
        return false;
    }

    private static Object shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_block);
    }

    @Test
    public void drawerAndBottomSheetSwitchTheScreen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(a) instanceof DevicesFragment && AppSettings.Companion.getInstance(a).getCurrentContactsHTML().contains("555-0100"));

        // the FAB's sheet: "add device" swaps in the ways to add one, "add manually" opens the cloud add screen
        a.findViewById(R.id.fab).performClick();
        RecyclerView sheet = a.getBottomSheetDialog().findViewById(R.id.bottom_menu);
        assertTrue(tap(sheet, a.getString(R.string.devices_add_device)));
        assertTrue(tap(sheet, a.getString(R.string.devices_add_device_add_manually)));
        assertEquals(AddCloudDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        RecyclerView drawer = a.findViewById(R.id.navigation_list);
        a.openDrawer();
        waitFor(() -> tap(drawer, a.getString(R.string.common_menu_settings)));
        waitFor(() -> shown(a) instanceof SettingsFragment);
        a.openDrawer();
        waitFor(() -> tap(drawer, a.getString(R.string.common_menu_contacts)));
        waitFor(() -> shown(a) instanceof ContactsFragment);
        a.openDrawer();
        waitFor(() -> tap(drawer, a.getString(R.string.common_menu_my_accounts)));
        waitFor(() -> shown(a) instanceof AccountManageFragment);
        a.openDrawer();
        waitFor(() -> tap(drawer, "user@example.com"));
        waitFor(() -> shown(a) instanceof DevicesFragment && ((DevicesFragment) shown(a)).getView() != null);
    }
}
