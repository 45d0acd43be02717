package com.zenlero.cloudmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import camsim.SimCameras;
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
import org.robolectric.RuntimeEnvironment;

/** MainScreenTest's start: fresh singletons, the brand config, the cloud stand-in with one account, the camera stand-in. */
abstract class JobTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    CloudState state;
    CloudServer server;
    AppSettings settings;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        for (int i = 0; server == null; i++) // other builds on this machine may hold the config's ports a while
            try {
                server = new CloudServer(state).start(18080, 18081);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        SimCameras.clear();
        SimCameras.add(SimCameras.ZENO, "recorder-1", "recorder-1.lan", 5050, "admin", "secret", 8);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Saves the account as signed in, as LoginFragment does after a login. */
    void signIn(String email, String password) {
        settings.getAccounts().add(new AccountSettingsItem(email, password, state.account(email).rootGroupId, "user", false));
        settings.setCurrentAccount(email);
        settings.save();
    }

    AppSettings reloaded() throws Exception {
        reset(AppSettings.class, "instance");
        return AppSettings.Companion.getInstance(app);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Lays the list out on a phone-sized screen; answers its row whose view textId reads text. */
    static View row(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
