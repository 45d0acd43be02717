package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.google.android.material.textfield.TextInputLayout;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.utils.CloudUtilsKt;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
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

/** Jobs 1, 6 and 7: MainActivity as the launcher starts it, against the cloud stand-in on the brand config's ports. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudState state;
    private CloudServer server;
    private AppSettings settings;

    @Before
    public void start() throws Exception {
        // singletons outlive a test under Robolectric: start each test as a fresh process would
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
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

    private static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void logInRejectsWrongPasswordThenShowsTheAccountTree() throws Exception {
        MainActivity a = launch();
        waitFor(() -> a.findViewById(R.id.signin_button) != null);
        ((TextView) a.findViewById(R.id.email_text)).setText("user@example.com");
        ((TextView) a.findViewById(R.id.password_text)).setText("wrong");
        a.findViewById(R.id.signin_button).performClick();
        TextInputLayout password = a.findViewById(R.id.password_block);
        waitFor(() -> password.getError() != null);
        assertEquals(a.getString(CloudUtilsKt.getCloudError(205)), password.getError().toString());

        ((TextView) a.findViewById(R.id.password_text)).setText("secret1");
        a.findViewById(R.id.signin_button).performClick();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Garage camera"));
        assertEquals("user@example.com", settings.getCurrentAccount());
    }

    @Test
    public void localTreeListsTheSavedDevices() throws Exception {
        TreeItem root = settings.getDeviceTree();
        DeviceItem hall = new DeviceItem();
        hall.setName("Hall camera");
        hall.setParent(root);
        root.getChildren().add(hall);
        settings.saveDevices();

        MainActivity a = launch();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Hall camera"));
    }

    @Test
    public void cloudTreeOfTheSignedInAccount() throws Exception {
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
        settings.save();

        MainActivity a = launch();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Garage camera"));
    }
}
