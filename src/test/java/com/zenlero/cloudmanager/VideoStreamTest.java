package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.view.MenuItem;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sdk.funsdk.funvideo.FunVideoView;
import com.zenlero.cloudmanager.utils.FileUtilsKt;
import com.zenlero.cloudmanager.views.TimeBarView;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import android.view.View;
import camsim.SimCameras;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.DeviceType;
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem;
import com.zenlero.cloudmanager.devices.IDevice;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player on a FUN camera of the camera stand-in (and a Tuya intercom): live, picture controls, talk and door, snapshot and clip, playback and download. */
public class VideoStreamTest extends JobTestBase {
    private SimCameras.Cam cam;
    private ActivityController<VideoStreamActivity> player;

    @Before
    public void setUp() throws Exception {
        SimCameras.clear();
        cam = SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Opens the player on the stand-in's camera-2 as the device list does, and waits for it to show live. */
    private VideoStreamActivity open() throws Exception {
        TreeItem root = AppSettings.Companion.getInstance(RuntimeEnvironment.getApplication()).getDeviceTree();
        DeviceItem item = porchCamera(root);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class);
        intent.putExtra("device", item);
        intent.putExtra("current_folder_name", root);
        player = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup();
        VideoStreamActivity a = player.get();
        waitFor(() -> a.getState() == VideoStreamActivity.SplitterState.LIVE);
        return a;
    }

    /** Closes the player as the user leaves it, so the camera is logged out before the next test. */
    @After
    public void close() throws Exception {
        if (player == null) return;
        player.get().finish();
        player.pause().stop().destroy();
        waitFor(() -> player.get().getDevInterfaces().isEmpty());
    }

    private static void tap(View v) {
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(v.isEnabled());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensACameraLive() throws Exception {
        VideoStreamActivity a = open();
        IDevice dev = a.getDevInterfaces().get(0);
        assertTrue(dev.isLive());
        // the cell shows the camera's live picture, and the live controls are on
        assertEquals(View.VISIBLE, a.getCurrentFragment().getSurfaceAt(0).getVisibility());
        assertTrue(a.findViewById(R.id.snapshot_button).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.error_block).getVisibility());
    }

    /** PTZ by the on-screen arrows, HD quality, sound and a fisheye view reach the camera. */
    @Test
    public void controlsThePicture() throws Exception {
        AppSettings settings = AppSettings.Companion.getInstance(RuntimeEnvironment.getApplication());
        settings.setPtzSimpleMode(true);
        settings.setPtzManualIsShowed(true);
        VideoStreamActivity a = open();
        tap(a.findViewById(R.id.ptz_button));
        View right = a.findViewById(R.id.ptz_right_portrait);
        assertTrue(right.isShown());
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("0:3:move:4", cam.settings.get("PTZ"));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("0:3:stop:4", cam.settings.get("PTZ"));
        // HD asks the camera for its main stream (0) instead of the secondary one (1)
        assertEquals("live 0 1", cam.log.get(cam.log.size() - 1));
        tap(a.findViewById(R.id.live_quality_button));
        assertEquals("live 0 0", cam.log.get(cam.log.size() - 1));
        tap(a.findViewById(R.id.sound_button));
        assertEquals("true", cam.settings.get("sound0"));
        tap(a.findViewById(R.id.fisheye_type2));
        assertEquals("0:3:0", cam.settings.get("fisheye"));
    }

    /** The talk button opens a talk session on the camera and sends it the microphone; a second tap ends it. */
    @Test
    public void talksToTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        VideoStreamActivity a = open();
        tap(a.findViewById(R.id.mic_button));
        assertEquals("on", cam.settings.get("talk"));
        waitFor(() -> cam.log.stream().anyMatch(l -> l.startsWith("talk ")));
        tap(a.findViewById(R.id.mic_button));
        assertEquals("off", cam.settings.get("talk"));
    }

    /** On a Tuya intercom the player shows the door button, and a tap opens the door (its data point 148). */
    @Test
    public void opensTheDoorOfATuyaIntercom() throws Exception {
        DeviceBean door = pairTuya("door-owner", "Gate", null, Map.of("148", true));
        TuyaDeviceItem item = new TuyaDeviceItem();
        item.setName("Gate");
        item.setTuyaId(door.devId);
        item.setSdkType(SdkType.TUYA.getType());
        item.setDeviceType(DeviceType.INTERCOM.getType());
        item.setChannels(1);
        item.setParent(settings.getDeviceTree());
        settings.getDeviceTree().getChildren().add(item);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class).putExtra("device", item).putExtra("current_folder_name", settings.getDeviceTree());
        player = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup();
        VideoStreamActivity a = player.get();
        waitFor(() -> a.findViewById(R.id.door_button).getVisibility() == View.VISIBLE && a.getCurrentDev() != null);
        tap(a.findViewById(R.id.door_button));
        assertEquals(false, door.dps.get("148"));
    }

    /** A snapshot and a live clip land in the phone's pictures folder, and the snapshot opens in a viewer. */
    @Test
    public void takesASnapshotAndAClip() throws Exception {
        VideoStreamActivity a = open();
        File folder = new File(FileUtilsKt.getPicturesFolder(a));
        tap(a.findViewById(R.id.snapshot_button));
        waitFor(() -> folder.list((d, n) -> n.startsWith("Porch camera_1_") && n.endsWith(".jpg")).length == 1);
        File shot = folder.listFiles((d, n) -> n.endsWith(".jpg"))[0];
        assertTrue(BitmapFactory.decodeFile(shot.getPath()) != null);
        waitFor(() -> a.findViewById(R.id.activity_notification).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.activity_notification));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().toString().endsWith(shot.getName().replace(" ", "%20")));

        tap(a.findViewById(R.id.rec_button));
        tap(a.findViewById(R.id.rec_button));
        assertEquals("", cam.settings.get("recordTo"));         // the camera's recording ended
        File[] clips = folder.listFiles((d, n) -> n.startsWith("Porch camera_1_") && n.endsWith(".mp4"));
        assertTrue(clips.length == 1 && clips[0].length() > 0);

        // shared as a QR code of login, password and address
        tap(a.findViewById(R.id.landscape_3dots));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.share_device) menu.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("admin;;camera-2.lan:34567", readQr(ShadowDialog.getLatestDialog().findViewById(R.id.qr_code_image)));
    }

    private static String readQr(ImageView qr) throws Exception {
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        LuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(src))).getText();
    }

    /** The time bar shows the camera's recording, a time picked on the calendar plays it back, and a part downloads. */
    @Test
    @SuppressWarnings("unchecked")
    public void playsBackAndDownloadsARecording() throws Exception {
        long now = System.currentTimeMillis() / 1000, pick = now - 60 - now % 60;
        cam.record(now - 7200, now, 0, 1);
        VideoStreamActivity a = open();
        tap(a.findViewById(R.id.calendar_button));
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((EditText) calendar.findViewById(R.id.time_text)).setText(DateFormat.format("HH:mm", pick * 1000));
        tap(calendar.findViewById(R.id.positive_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> a.getState() == VideoStreamActivity.SplitterState.ARCHIVE);
        assertEquals("playback 0 " + pick, cam.log.get(cam.log.size() - 1));
        assertTrue(((FunVideoView) a.getCurrentFragment().getSurfaceAt(0)).isPlaying());
        tap(a.findViewById(R.id.play_button));                 // paused and played on at the camera
        assertEquals("true", cam.settings.get("pause"));
        tap(a.findViewById(R.id.play_button));
        assertEquals("false", cam.settings.get("pause"));
        // the time bar marks the minutes the camera recorded (type 1, regular), and no others
        Field times = TimeBarView.class.getDeclaredField("times");
        times.setAccessible(true);
        Map<Long, TimeBarView.TimeSpan> bar = (Map<Long, TimeBarView.TimeSpan>) times.get(a.findViewById(R.id.timeBarView));
        assertEquals(1, bar.get(pick / 60).getType());
        assertEquals(0, bar.get((now - 7300) / 60).getType());

        tap(a.findViewById(R.id.rec_button));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn));
        File folder = new File(FileUtilsKt.getPicturesFolder(a));
        waitFor(() -> folder.list((d, n) -> n.endsWith(".mp4")).length == 1);
    }
}
