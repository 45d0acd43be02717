package com.zenlero.cloudmanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import kotlin.Unit;
import org.jetbrains.anko.AsyncKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push subscription of an account: sign-in off the main thread, then push_subscription/<sha256(email)>/<token>. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscriptionTest {
    private static Object read(String path) {
        Object[] value = {"unanswered"};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) { value[0] = dataSnapshot.getValue(); }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseManager manager = FirebaseManager.Companion.getInstance(app);
        manager.initFirebase();

        Object[] signedIn = new Object[2];
        AsyncKt.doAsync(app, null, task -> {
            boolean result = manager.signinFirebase("User@Example.com", "secret");
            AsyncKt.runOnUiThread(app, ctx -> { signedIn[0] = result; signedIn[1] = Thread.currentThread(); return Unit.INSTANCE; });
            return Unit.INSTANCE;
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, signedIn[0]);
        assertEquals(Looper.getMainLooper().getThread(), signedIn[1]);

        String token = FirebaseInstanceId.getInstance().getToken();
        String path = "push_subscription/" + GeneralUtilityKt.sha256("user@example.com") + "/" + (token == null ? "" : token);
        manager.addAccountIfNotExist("User@Example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((long) Build.VERSION.SDK_INT, read(path));

        manager.removeAccount("USER@example.com");
        assertNull(read(path));
        assertNull(read("push_subscription/" + GeneralUtilityKt.sha256("user@example.com")));
    }
}
