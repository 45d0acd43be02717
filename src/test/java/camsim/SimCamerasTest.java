package camsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.jagles.view.JAGLDisplay;
import com.example.glsurfaceviewdemo.JniHandler;
import com.valbevan.mobilelogic.LOGIC_DEVICE_LOGIN_PARAM;
import com.valbevan.mobilelogic.Logic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The simulated devices answer each SDK: right and wrong credentials, live frames, recordings. */
@RunWith(RobolectricTestRunner.class)
public class SimCamerasTest {
    private static void waitFor(List<?> l, int n) throws InterruptedException {
        for (int i = 0; i < 300 && l.size() < n; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }

    @Test
    public void devicesAnswerTheirSdks() throws InterruptedException {
        SimCameras.clear();
        SimCameras.add(SimCameras.ZENO, "nvr", "nvr.lan", 5050, "admin", "pw", 4).record(1000, 2000, 1, 2);
        SimCameras.add(SimCameras.JA, "ja", "ja.lan", 80, "admin", "pw", 1);
        SimCameras.add(SimCameras.RS, "rs", "rs.lan", 9988, "admin", "pw", 2);

        LOGIC_DEVICE_LOGIN_PARAM p = new LOGIC_DEVICE_LOGIN_PARAM();
        p.setIp("nvr.lan"); p.setPort(5050); p.setUser("admin"); p.setPwd("nope");
        assertEquals(false, Logic.instance().waitDeviceLogin(Logic.instance().loginDevice(p), 100));
        p.setPwd("pw");
        int did = Logic.instance().loginDevice(p);
        assertTrue(Logic.instance().waitDeviceLogin(did, 100));
        assertEquals(0, Logic.instance().startRealPlay(did, 3, 0, true));
        assertEquals(-1, Logic.instance().startRealPlay(did, 4, 0, true));

        List<Object> rs = new ArrayList<>();
        JniHandler.addCallback((JniHandler.JniHandlerConnectionCallback) (state, user) -> { if (state != JniHandler.JniHandlerConnectionState.CONNECTING) rs.add(state); });
        JniHandler.rs_device_login(JniHandler.rs_create_device(), "{\"ip or id\":\"rs.lan\",\"media port\":9988,\"user\":\"admin\",\"password\":\"x\"}", null);
        waitFor(rs, 1);
        assertEquals(JniHandler.JniHandlerConnectionState.WRONG_PASS, rs.get(0));

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { states.add(i.getIntExtra("ja_key_connect_state", 0)); }
        }, new IntentFilter("ja_result_connect"));
        JAGLDisplay d = new JAGLDisplay(a);
        d.connect("ja.lan:80", "ja.lan:80", "admin:bad", 0, 0, false);
        waitFor(states, 1);
        d.connect("ja.lan:80", "ja.lan:80", "admin:pw", 0, 0, false);
        waitFor(states, 2);
        assertEquals("[10, 6]", states.toString());
    }
}
