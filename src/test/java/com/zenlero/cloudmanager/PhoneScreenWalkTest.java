package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import camsim.SimCameras;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A user's way in on a phone of 360 by 740 dp, by touch: the sign-in, the account tree, the drawer's screens, a local camera's live view. */
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreenWalkTest extends JobTestBase {
    /** Every shown control and text of the screen, or of a part of it, has a size and lies on it, and a touch at a control's middle reaches that control. */
    static void usable(View part) throws Exception {
        waitFor(() -> drawn(part.getRootView()) && !part.isLayoutRequested());
        check(part, part.getRootView(), false);
    }

    private static void check(View v, View root, boolean scrolls) {
        if (v.getVisibility() != View.VISIBLE) return;
        boolean control = v.hasOnClickListeners(), text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        if (control || text) {
            Rect on = new Rect();
            boolean seen = v.getGlobalVisibleRect(on);
            String name = (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName()) + (text ? " '" + ((TextView) v).getText() + "'" : "") + " at " + on;
            assertTrue(name + " has no size", v.getWidth() > 0 && v.getHeight() > 0);
            assertTrue(name + " lies off the screen", scrolls || seen && on.width() >= v.getWidth() && on.height() >= v.getHeight());
            if (control && !scrolls && v.isEnabled()) assertTrue(name + " is not reached by a touch", reached(v, root, on));
        }
        boolean list = v instanceof RecyclerView || v instanceof AbsListView || v instanceof android.widget.ScrollView || v instanceof androidx.core.widget.NestedScrollView;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) check(((ViewGroup) v).getChildAt(i), root, scrolls || list);
    }

    /** A finger put down at the control's middle presses it, or a control inside it. */
    private static boolean reached(View v, View root, Rect on) {
        float x = on.exactCenterX(), y = on.exactCenterY();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // a press inside a scrolling parent shows after the tap timeout
        boolean pressed = pressed(v);
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_CANCEL, x, y, 0));
        return pressed;
    }

    private static boolean pressed(View v) {
        if (v.isPressed()) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (pressed(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /** Draws the window once, as the phone does each frame: the drawer's slide moves on as it is drawn. */
    private static boolean drawn(View window) {
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private static DrawerLayout drawer(Activity a) {
        return a.findViewById(R.id.drawer);
    }

    @Test
    public void signInTreeDrawerAndLiveViewAreUsable() throws Exception {
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
        porchCamera(settings.getDeviceTree());
        settings.saveDevices();
        MainActivity a = cloudLogin();
        View window = a.getWindow().getDecorView();
        waitFor(() -> !drawer(a).isDrawerVisible(GravityCompat.START));
        usable(window);
        type(a, R.id.email_text, "user@example.com");
        type(a, R.id.password_text, "secret1");
        touch(a.findViewById(R.id.signin_button));
        waitFor(() -> find(window, "Garage camera") != null && listLoaded(a));
        usable(window);

        a.openDrawer();
        waitFor(() -> drawn(window) && drawer(a).isDrawerOpen(GravityCompat.START));
        usable(a.findViewById(R.id.navigationView));
        touch(((View) find(a.findViewById(R.id.navigation_list), a.getString(R.string.common_menu_settings)).getParent()));
        waitFor(() -> shown(a) instanceof SettingsFragment && find(window, a.getString(R.string.common_menu_settings)) != null);
        waitFor(() -> drawn(window) && !drawer(a).isDrawerVisible(GravityCompat.START));
        usable(window);

        a.openDrawer();
        waitFor(() -> tapTitled(a.findViewById(R.id.navigation_list), a.getString(R.string.common_menu_my_devices)));
        waitFor(() -> listLoaded(a) && find(window, "Porch camera") != null);
        waitFor(() -> drawn(window) && !drawer(a).isDrawerVisible(GravityCompat.START));
        touch(find(a.findViewById(R.id.device_list), "Porch camera"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), opened.getComponent().getClassName());
        VideoStreamActivity live = Robolectric.buildActivity(VideoStreamActivity.class, opened).setup().get();
        waitFor(() -> live.getState() == VideoStreamActivity.SplitterState.LIVE);
        usable(live.getWindow().getDecorView());
    }
}
