package com.zenlero.cloudmanager.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.firebase.FirebaseApp;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Tuya push: a new FCM token reaches the served Firebase Installations and is registered with Tuya. */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {
    private static final String TAG = MyFirebaseInstanceIDService.class.getName();

    private static String registerToken() {
        ShadowLog.clear();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(TAG).stream().map(l -> l.msg).filter(m -> m.startsWith("registerDevice"))
                .collect(Collectors.joining());
    }

    @Test
    public void newTokenIsRegistered() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        TuyaHomeSdk.clear(); // no one signed in to Tuya yet
        assertEquals("registerDevice failed USER_SESSION_LOSS not logged in", registerToken());

        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("48", "user@example.com", "secret", new ILoginCallback() {
            @Override public void onSuccess(User user) { }
            @Override public void onError(String code, String error) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("registerDevice success", registerToken());
    }
}
