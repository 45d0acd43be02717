package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudmanager.utils.RatioType;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import java.time.LocalDateTime;
import java.time.ZoneId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The alarm snapshots of a cloud camera before the player's time; picking one hands its time back to the player. */
public class SnapshotsTest extends JobTestBase {
    private ActivityController<SnapshotsActivity> browser;

    private SnapshotsActivity browse(Intent intent) {
        browser = Robolectric.buildActivity(SnapshotsActivity.class, intent).setup();
        return browser.get();
    }

    /** Closes the browser as the user leaves it, so its refresh timer stops before the next test. */
    @After
    public void closeBrowser() {
        if (browser != null) browser.pause().stop().destroy();
    }

    @Before
    public void signedIn() throws Exception {
        signIn("user@example.com", "secret1");
        // signed in, as the player is reached after log-in
        CloudApiManager.Companion.getInstance(app).getZenleroAPI()
                .login(new SecurityLoginRequest("user@example.com", "secret1", false, settings.getCloudApiKey(), "2.0")).execute();
    }

    @Test
    public void listsTheSnapshotsBeforeThePlayerTimeAndPicksOne() throws Exception {
        long camera = state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1).device_cameras.get(0).camera_id;
        LocalDateTime now = LocalDateTime.now().withNano(0);
        state.addSnapshot(camera, now.minusMinutes(2), "motion", "");
        state.addSnapshot(camera, now.minusMinutes(1), "motion", "");

        // as the player's openSnapshotsActivity starts it, at the playback time
        Intent intent = new Intent(app, SnapshotsActivity.class).putExtra("cloud_camera_id_intent_name", camera)
                .putExtra("snapshots_time_intent_name", now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .putExtra("ratio_type_intent_name", RatioType.W16H9);
        SnapshotsActivity a = browse(intent);
        RecyclerView list = a.findViewById(R.id.snapshots_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // newest first; a long press on the newest, once its picture is in, sends it through the chooser
        View newest = list.findViewHolderForAdapterPosition(0).itemView, older = list.findViewHolderForAdapterPosition(1).itemView;
        waitFor(() -> ((ImageView) newest.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        newest.findViewById(R.id.snapshot_item).performLongClick();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu);
        waitFor(() -> menu.getChildCount() == 2);
        menu.getChildAt(1).findViewById(R.id.menu_item).performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // tapping it hands its time back
        older.findViewById(R.id.snapshot_item).performClick();
        assertTrue(a.isFinishing());
        assertEquals(28, shadowOf(a).getResultCode());
        assertEquals(java.sql.Timestamp.valueOf(now.minusMinutes(2)).getTime(), shadowOf(a).getResultIntent().getLongExtra("snapshots_time_intent_name", 0));
    }

    /** The list's own step and the refresh that starts as the screen comes to the front ask for the newer snapshots from one time: each shows once, and the refresh goes on. */
    @Test
    public void eachSnapshotShowsOnceAndTheRefreshBringsNewOnes() throws Exception {
        long camera = state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1).device_cameras.get(0).camera_id;
        LocalDateTime at = LocalDateTime.now().withNano(0).minusMinutes(2);
        for (int seconds : new int[] {-60, 30, 60}) state.addSnapshot(camera, at.plusSeconds(seconds), "motion", "");
        Intent intent = new Intent(app, SnapshotsActivity.class).putExtra("cloud_camera_id_intent_name", camera)
                .putExtra("snapshots_time_intent_name", at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .putExtra("ratio_type_intent_name", RatioType.W16H9);
        browser = Robolectric.buildActivity(SnapshotsActivity.class, intent).create().start().postCreate(null);
        RecyclerView list = browser.get().findViewById(R.id.snapshots_list);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (list.getAdapter().getItemCount() == 0) { // the older snapshot is in; the list's own step asks for the newer ones
            Thread.sleep(5);
            if (!main.isIdle()) main.runOneTask();
        }
        Thread.sleep(200);
        browser.resume().visible(); // the refresh asks before the list's own step is answered
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        Thread.sleep(500); // the other answer comes in too
        idle();
        assertEquals(3, list.getAdapter().getItemCount());

        state.addSnapshot(camera, LocalDateTime.now(), "motion", "");
        waitFor(10, () -> list.getAdapter().getItemCount() == 4);
    }

    /** A time picked while the cloud is out of reach leaves the list empty, and it still lays out; on a Tuya camera with no alarms yet, the refresh goes on and brings the next one. */
    @Test
    public void anEmptyListLaysOutAndWaitsForTheNextAlarm() throws Exception {
        long camera = state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1).device_cameras.get(0).camera_id;
        state.addSnapshot(camera, LocalDateTime.now().withNano(0).minusMinutes(1), "motion", "");
        long now = System.currentTimeMillis();
        SnapshotsActivity a = browse(new Intent(app, SnapshotsActivity.class).putExtra("cloud_camera_id_intent_name", camera)
                .putExtra("snapshots_time_intent_name", now).putExtra("ratio_type_intent_name", RatioType.W16H9));
        RecyclerView list = a.findViewById(R.id.snapshots_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layOut(list);
        server.stop();
        a.findViewById(R.id.info_block).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }   // the loads fail
        layOut(list);
        assertEquals(0, list.getAdapter().getItemCount());

        closeBrowser();
        RecyclerView alarms = browse(new Intent(app, SnapshotsActivity.class).putExtra("tuya_device_id_intent_name", "porch-camera")
                .putExtra("snapshots_time_intent_name", now - 2000).putExtra("ratio_type_intent_name", RatioType.W16H9)).findViewById(R.id.snapshots_list);
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }   // both loads answer: nothing
        TuyaHomeSdk.alarm("porch-camera", "motion", settings.getCloudServerURL() + "media/snap/1/1.jpg");
        waitFor(12, () -> alarms.getAdapter().getItemCount() == 1);
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** On a Tuya camera: its alarms with pictures, as the Tuya cloud records them; picking one hands its time back. */
    @Test
    public void listsATuyaCamerasAlarmsAndPicksOne() throws Exception {
        long at = System.currentTimeMillis() / 1000;
        TuyaHomeSdk.alarm("porch-camera", "motion", settings.getCloudServerURL() + "media/snap/1/1.jpg");
        TuyaHomeSdk.alarm("other-camera", "motion", settings.getCloudServerURL() + "media/snap/1/2.jpg");
        Intent intent = new Intent(app, SnapshotsActivity.class).putExtra("tuya_device_id_intent_name", "porch-camera")
                .putExtra("snapshots_time_intent_name", (at + 1) * 1000).putExtra("ratio_type_intent_name", RatioType.W16H9);
        SnapshotsActivity a = browse(intent);
        RecyclerView list = a.findViewById(R.id.snapshots_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.snapshot_item).performClick();
        assertEquals(28, shadowOf(a).getResultCode());
        assertEquals(at, shadowOf(a).getResultIntent().getLongExtra("snapshots_time_intent_name", 0) / 1000, 1);
    }
}
