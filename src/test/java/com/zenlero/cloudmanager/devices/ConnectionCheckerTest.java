package com.zenlero.cloudmanager.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sdk.funsdk.funsupport.FunSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camsim.SimCameras;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunSupport.getInstance().init(activity);
        SimCameras.clear();
        SimCameras.add(SimCameras.ZENO, "recorder-1", "recorder-1.lan", 5050, "admin", "secret", 8);
        SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
    }

    private String check(String host, int port, String password) throws InterruptedException {
        String[] result = {null};
        ConnectionChecker checker = new ConnectionChecker(host, port, "admin", password, activity, null);
        checker.setOnStateChangeListener((state, sdk, info) -> result[0] = state + " " + sdk + " " + (info == null ? "-" : info.getChannels()));
        checker.checkConnection();
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void detectsTheSdkAndRejectsAWrongPassword() throws InterruptedException {
        assertEquals("CONNECTED ZENO 8", check("recorder-1.lan", 5050, "secret"));
        assertEquals("WRONG_CREDENTIAL ZENO -", check("recorder-1.lan", 5050, "guess"));
        assertEquals("CONNECTED FUN 1", check("camera-2.lan", 34567, ""));
        assertEquals("NO_CONNECTION UNKNOWN -", check("nothing.lan", 80, "secret"));
    }
}
