package com.zenlero.cloudmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import camsim.SimCameras;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import com.zenlero.cloudmanager.utils.MacResolver;
import com.zenlero.cloudmanager.utils.NewsManager;
import com.zenlero.cloudmanager.utils.TuyaManager;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A job test's start: fresh singletons as in a new process, the brand config, the cloud stand-in with one account, the camera stand-in, an empty Tuya cloud. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    CloudState state;
    CloudServer server;
    AppSettings settings;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        for (Class<?> c : new Class<?>[] {MacResolver.class, NewsManager.class}) reset(c, "INSTANCE");
        TuyaManager.Companion.setSavedHomeBean(null);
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
        TuyaHomeSdk.clear();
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        waitFor(10, done);
    }

    /** Runs the main thread until done holds (asked once a step, as a tap in it must run once), for up to the seconds given. */
    static void waitFor(int seconds, BooleanSupplier done) throws Exception {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < seconds * 20 && !ok; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // lets frames (page scrolls) and delayed posts run too
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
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
            if (list.getChildAt(i).getVisibility() == View.VISIBLE && text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Starts the app as the launcher does and waits for its first screen, the device list, before a user's first tap. */
    static MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> listLoaded(a));
        return a;
    }

    /** The main screen shows a loaded device list, the loading overlay gone (while loading, an empty list stands in its place). */
    static boolean listLoaded(MainActivity a) {
        return shown(a) instanceof DevicesFragment && ((DevicesFragment) shown(a)).getCurrentItem() != null
                && a.findViewById(R.id.loading_frame).getVisibility() != View.VISIBLE;
    }

    /** The cloud login, as a user reaches it from the first screen: the drawer's cloud entry. */
    MainActivity cloudLogin() throws Exception {
        MainActivity a = launch();
        RecyclerView drawer = a.findViewById(R.id.navigation_list);
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, settings.getCloudName()));
        waitFor(() -> a.findViewById(R.id.signin_button) != null);
        return a;
    }

    static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_block);
    }

    /** The row of a menu list (drawer or bottom sheet) whose title reads name, laid out. */
    static View row(RecyclerView list, String name) {
        return row(list, R.id.title, name);
    }

    /** Taps the row of a menu list whose title reads name. */
    static boolean tapTitled(RecyclerView list, String name) {
        View row = row(list, name);
        if (row == null) return false;
        View v = row.findViewById(R.id.title);
        while (!v.hasOnClickListeners() && v != row) v = (View) v.getParent(); // the tap lands on the title's row
        return v.performClick();
    }

    /** Taps the text, or the nearest clickable view around it. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the screen at the middle of the view, as a finger does: only what is laid out there with a size gets the tap. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the first view with a click listener in the list's row that shows text. */
    static void tapRow(ViewGroup list, String text) {
        View row = find(list, text);
        while (row.getParent() != list) row = (View) row.getParent();
        clickable(row).performClick();
    }

    static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /** The shown view whose text reads text. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Signs the user in to the Tuya cloud, makes a new home the app's current one and pairs a device of the product, with these data points, into it by EZ mode. */
    DeviceBean pairTuya(String user, String name, String product, Map<String, Object> dps) {
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("380", user, "secret", new ILoginCallback() {
            public void onSuccess(User u) { }
            public void onError(String code, String error) { }
        });
        HomeBean[] home = new HomeBean[1];
        TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0, 0, "", new ArrayList<>(), new ITuyaHomeResultCallback() {
            public void onSuccess(HomeBean bean) { home[0] = bean; }
            public void onError(String code, String msg) { }
        });
        idle();
        settings.setCurrentHome(home[0]);
        DeviceBean device = new DeviceBean();
        device.name = name;
        device.productId = product;
        device.dps.putAll(dps);
        TuyaHomeSdk.offerDevice(device);
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setToken(home[0].homeId + "-t").setTimeOut(100).setListener(new ITuyaSmartActivatorListener() {
                    public void onError(String code, String msg) { }
                    public void onActiveSuccess(DeviceBean bean) { }
                    public void onStep(String step, Object data) { }
                })).start();
        idle();
        return device;
    }

    /** Saves camera-2 of the camera stand-in (FUN SDK, admin with no password, one channel) in the local tree under root, as the add screens do. */
    static DeviceItem porchCamera(TreeItem root) {
        DeviceItem item = new DeviceItem();
        item.setName("Porch camera");
        item.setAddressIP("camera-2.lan");
        item.setMediaPort(34567);
        item.setLogin("admin");
        item.setConnectionType(1);
        item.setSdkType(1);
        item.setChannels(1);
        item.setParent(root);
        root.getChildren().add(item);
        return item;
    }

    /** The cloud knows the camera's board (udid 7, IPC50, firmware of 2020-01-15) and the firmware server has a newer image for it. */
    CloudState.Firmware newerFirmwareFor(SimCameras.Cam cam) {
        CloudState.Hardware hw = state.hardware(GeneralUtilityKt.macStrToLong(cam.mac), 7, 1);
        hw.firmwareBoard = "IPC50";
        hw.firmwareDate = "2020-01-15";
        hw.firmwareStamp = "2020-01-15";
        CloudState.Firmware fw = new CloudState.Firmware();
        fw.udid = 7;
        fw.board = "IPC50";
        fw.date = "2021-03-02";
        fw.file = "IPC50_210302.bin";
        fw.image = new byte[] {1, 2, 3, 4};
        state.firmwares.add(fw);
        return fw;
    }
}
