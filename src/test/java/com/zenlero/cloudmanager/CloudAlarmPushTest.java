package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.services.MyFirebaseMessagingService;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 54: a cloud alarm push shows a notification; tapping it switches to the alarm's account and opens its device. */
@RunWith(RobolectricTestRunner.class)
public class CloudAlarmPushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudState state;
    private CloudServer server;
    private AppSettings settings;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        for (String email : new String[] {"user@example.com", "shop@example.com"}) {
            state.addAccount(email, "secret1", true);
            settings.getAccounts().add(new AccountSettingsItem(email, "secret1", state.account(email).rootGroupId, "user", false));
        }
        state.addDevice("shop@example.com", state.account("shop@example.com").rootGroupId, 0x0012345678ABL, "Shop door", 0, 1, 1);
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

    @Test
    public void tappingTheAlarmOpensTheDeviceOfItsAccount() throws Exception {
        RemoteMessage push = new RemoteMessage.Builder("cloud@fcm").setData(Map.of("alarm_image_url", "", "alarm_author_email", "shop@example.com",
                "device_root_id", String.valueOf(state.account("shop@example.com").rootGroupId), "device_hwid", String.valueOf(0x0012345678ABL))).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Shop door", ((TreeItem) player.getSerializableExtra("device")).getName());
        assertEquals("shop@example.com", settings.getCurrentAccount());
    }
}
