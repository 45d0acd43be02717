package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import com.zenlero.cloudmanager.utils.RatioType;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 24: the alarm snapshots of a cloud camera before the player's time; picking one hands its time back to the player. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudState state;
    private CloudServer server;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        AppSettings settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
        settings.save();
        server = new CloudServer(state).start(18080, 18081);
        // signed in, as the player is reached after log-in
        CloudApiManager.Companion.getInstance(app).getZenleroAPI()
                .login(new SecurityLoginRequest("user@example.com", "secret1", false, settings.getCloudApiKey(), "2.0")).execute();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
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
        SnapshotsActivity a = Robolectric.buildActivity(SnapshotsActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.snapshots_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        // newest first; tapping the earlier one hands its time back
        View older = list.findViewHolderForAdapterPosition(1).itemView;
        older.findViewById(R.id.snapshot_item).performClick();
        assertTrue(a.isFinishing());
        assertEquals(28, shadowOf(a).getResultCode());
        assertEquals(java.sql.Timestamp.valueOf(now.minusMinutes(2)).getTime(), shadowOf(a).getResultIntent().getLongExtra("snapshots_time_intent_name", 0));
    }
}
