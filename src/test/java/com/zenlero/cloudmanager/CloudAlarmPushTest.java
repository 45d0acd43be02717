package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.services.MyFirebaseMessagingService;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A cloud alarm push shows a notification; tapping it switches to the alarm's account and opens its device. */
public class CloudAlarmPushTest extends JobTestBase {
    @Before
    public void twoAccounts() {
        state.addAccount("shop@example.com", "secret1", true);
        for (String email : new String[] {"user@example.com", "shop@example.com"})
            settings.getAccounts().add(new AccountSettingsItem(email, "secret1", state.account(email).rootGroupId, "user", false));
        state.addDevice("shop@example.com", state.account("shop@example.com").rootGroupId, 0x0012345678ABL, "Shop door", 0, 1, 1);
        settings.setCurrentAccount("user@example.com");
        settings.save();
    }

    @Test
    public void tappingTheAlarmOpensTheDeviceOfItsAccount() throws Exception {
        RemoteMessage push = new RemoteMessage.Builder("cloud@fcm").setData(Map.of("alarm_image_url", "", "alarm_author_email", "shop@example.com",
                "device_root_id", String.valueOf(state.account("shop@example.com").rootGroupId), "device_hwid", String.valueOf(0x0012345678ABL))).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // posted to a channel the app has created, without which Android 8 and later show nothing
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Shop door", ((TreeItem) player.getSerializableExtra("device")).getName());
        assertEquals("shop@example.com", settings.getCurrentAccount());
    }
}
