package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.zenlero.cloudmanager.devicetree.DeviceType;
import com.zenlero.cloudmanager.utils.MacChecker;
import com.zenlero.cloudmanager.utils.dbimporter.SplitterForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {
    public static class Probe extends SwipeRightActivity {
        int swipes;

        @Override
        public void onSwipedRight() {
            swipes++;
        }
    }

    private static void touch(Probe a, long down, long at, int action, float x) {
        a.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 100, 0));
    }

    @Test
    public void rightFlingCallsOnSwipedRight() {
        Probe a = Robolectric.buildActivity(Probe.class).setup().get();
        long t = SystemClock.uptimeMillis();
        touch(a, t, t, MotionEvent.ACTION_DOWN, 10);
        touch(a, t, t + 50, MotionEvent.ACTION_MOVE, 300);
        touch(a, t, t + 100, MotionEvent.ACTION_UP, 600);
        assertEquals(1, a.swipes);
        // a short drag is no swipe
        touch(a, t + 200, t + 200, MotionEvent.ACTION_DOWN, 10);
        touch(a, t + 200, t + 300, MotionEvent.ACTION_UP, 100);
        assertEquals(1, a.swipes);
    }

    @Test
    public void helpers() {
        assertEquals("00:11:22:AA:BB:CC", MacChecker.INSTANCE.getMac("Cam;x;0011-22aa:bbcc"));
        assertNull(MacChecker.INSTANCE.getMac("no address here"));
        SplitterForm form = new SplitterForm("{\"rows\":2, \"cols\":1, \"set\":[{\"x\":0, \"y\":0, \"w\":1, \"h\":1}, {\"x\":0, \"y\":1, \"w\":1, \"h\":1}]}");
        form.rotate();
        assertEquals(1, form.getRows());
        assertEquals(2, form.getCols());
        assertEquals(1, form.getGeometry().get(1).getX());
        assertEquals(DeviceType.DVR, DeviceType.Companion.getByValue(2));
        assertNull(DeviceType.Companion.getByValue(99));
    }
}
