package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.SurfaceTexture;
import android.text.format.DateFormat;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import camsim.SimCameras;
import cloudstub.CloudState;
import com.zenlero.cloudapi.json.CameraCloud;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.time.Duration;
import java.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player of a cloud camera plays back the cloud's recording at a time picked on the calendar or at an alarm snapshot, and downloads a part. */
public class CloudPlaybackTest extends JobTestBase {
    private static final String ME = "user@example.com";
    private ActivityController<VideoStreamActivity> player;

    @Before
    public void signedIn() throws Exception {
        signIn(ME, "secret1");
        settings.setSignedAccount(ME); // as the account tree's login leaves it
        settings.save();
        SimCameras.clear();
        SimCameras.add(SimCameras.FUN, "camera-2", "camera-2.lan", 34567, "admin", "", 1);
        // the phone's player decodes any clip the cloud serves as ten minutes of video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void closePlayer() throws Exception {
        if (player != null) {
            player.get().finish();
            player.pause().stop().destroy();
            waitFor(() -> player.get().getDevInterfaces().isEmpty());
        }
    }

    @Test
    public void playsTheCloudRecordingAtThePickedTime() throws Exception {
        CloudState.Device d = state.addDevice(ME, state.account(ME).rootGroupId, 0x0012ABCDEF01L, "Yard camera", 1, 1, 1);
        CloudState.Camera c = d.device_cameras.get(0);
        LocalDateTime since = LocalDateTime.now().withSecond(0).withNano(0).minusHours(2);
        state.recordSince(c, since);
        state.addSnapshot(c.camera_id, since.plusMinutes(30), "motion", "");
        long pick = since.plusMinutes(65).atZone(java.time.ZoneId.systemDefault()).toEpochSecond(); // mid-segment, a whole minute as the calendar picks

        TreeItem root = AppSettings.Companion.getInstance(app).getDeviceTree();
        CloudDeviceItem item = new CloudDeviceItem();
        item.setName("Yard camera");
        item.setAddressIP("camera-2.lan");
        item.setMediaPort(34567);
        item.setLogin("admin");
        item.setConnectionType(1);
        item.setSdkType(1);
        item.setDeviceType(1);
        item.setChannels(1);
        CameraCloud cam = new CameraCloud();
        cam.setCamera_id(c.camera_id);
        cam.setCamera_has_cloud_recording(true);
        cam.setCamera_has_cloud_snapshots(true);
        item.getCameras().add(cam);
        item.setParent(root);
        root.getChildren().add(item);
        Intent intent = new Intent(app, VideoStreamActivity.class).putExtra("device", item).putExtra("current_folder_name", root);
        player = Robolectric.buildActivity(VideoStreamActivity.class, intent).setup();
        VideoStreamActivity a = player.get();
        waitFor(() -> a.getState() == VideoStreamActivity.SplitterState.LIVE);
        // the screen gives the cloud player's view its surface, as a shown window does
        ((TextureView) a.getCurrentFragment().getCloudTexture()).setSurfaceTexture(new SurfaceTexture(false));

        a.findViewById(R.id.calendar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog calendar = ShadowDialog.getLatestDialog();
        ((EditText) calendar.findViewById(R.id.time_text)).setText(DateFormat.format("HH:mm", pick * 1000));
        calendar.findViewById(R.id.positive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> a.getState() == VideoStreamActivity.SplitterState.ARCHIVE);
        // the cloud's ten-minute segment holding the picked time plays, from the picked second
        long segment = since.atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        segment += (pick - segment) / 600 * 600;
        String url = AppSettings.Companion.getInstance(app).getCloudServerURL() + "media/rec/" + c.camera_id + "/" + segment + ".mp4";
        waitFor(() -> a.cloudDevArchive.getCurrentPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(a.cloudDevArchive.getCurrentPlayer()).getDataSource());
        // from the picked second (the player's clock has run on a few seconds since)
        assertEquals((pick - segment) * 1000, a.cloudDevArchive.getCurrentPlayer().getCurrentPosition(), 10000);

        // the cloud's snapshot shows in the strip under the player
        androidx.recyclerview.widget.RecyclerView strip = a.findViewById(R.id.playback_preview_list);
        waitFor(() -> strip.getAdapter().getItemCount() == 1);
        strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 480, 90);
        assertEquals(1, strip.getChildCount());
        // the snapshots button opens the browser; the snapshot picked there plays from its time
        waitFor(() -> a.findViewById(R.id.snapshots_button).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.snapshots_button).performClick();
        Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<SnapshotsActivity> browser = Robolectric.buildActivity(SnapshotsActivity.class, browse).setup();
        SnapshotsActivity b = browser.get();
        androidx.recyclerview.widget.RecyclerView list = b.findViewById(R.id.snapshots_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.getChildAt(0).findViewById(R.id.snapshot_item).performClick();
        shadowOf(a).receiveResult(browse, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        browser.pause().stop().destroy(); // the picked snapshot closes the browser
        String shot = url.replace("/" + segment + ".mp4", "/" + (since.atZone(java.time.ZoneId.systemDefault()).toEpochSecond() + 1800) + ".mp4");
        waitFor(() -> DataSource.toDataSource(shot).equals(shadowOf(a.cloudDevArchive.getCurrentPlayer()).getDataSource()));
        // a minute from there downloads into the pictures folder
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        a.findViewById(R.id.rec_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        java.io.File folder = new java.io.File(com.zenlero.cloudmanager.utils.FileUtilsKt.getPicturesFolder(a));
        waitFor(() -> folder.list((dir, n) -> n.endsWith(".mp4")).length == 1);
    }
}
