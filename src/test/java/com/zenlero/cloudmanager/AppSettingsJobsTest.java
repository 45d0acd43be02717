package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;
import org.robolectric.shadows.ShadowDialog;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's own lock, preferences and rating prompt. */
public class AppSettingsJobsTest extends JobTestBase {
    private static void type(GridView pad, int... keys) {
        for (int k : keys) pad.getAdapter().getView(k, null, pad).findViewById(R.id.layout).performClick();
    }

    /** With a PIN set the app opens locked; a wrong PIN keeps it locked, the right one opens it; "forgot PIN" mails it. */
    @Test
    public void pinLocksTheAppAndIsRecoveredByMail() throws Exception {
        CloudState state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        CloudServer server = new CloudServer(state).start(0);
        settings.setCloudServerURL("http://127.0.0.1:" + server.port(0) + "/");
        try {
            settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
            settings.save();
            settings.setPinCode("2580");

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent lock = shadowOf(main).getNextStartedActivity();
            assertEquals(PinCodeActivity.class.getName(), lock.getComponent().getClassName());
            PinCodeActivity pin = Robolectric.buildActivity(PinCodeActivity.class, lock).setup().get();
            GridView pad = pin.findViewById(R.id.grid_view);
            type(pad, 0, 1, 2, 3);                  // 1 2 3 4
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertFalse(pin.isFinishing());
            type(pad, 1, 4, 7, 10);                 // 2 5 8 0
            assertTrue(pin.isFinishing());

            pin = Robolectric.buildActivity(PinCodeActivity.class, lock).setup().get();
            pin.findViewById(R.id.forgot_pin_button).performClick();
            Intent recovery = shadowOf(pin).getNextStartedActivity();
            PinRecoveryActivity r = Robolectric.buildActivity(PinRecoveryActivity.class, recovery).setup().get();
            r.findViewById(R.id.send_btn).performClick();
            waitFor(() -> state.lastMail("user@example.com") != null);
            assertEquals("2580", state.lastMail("user@example.com").text);
        } finally {
            server.stop();
        }
    }

    /** Settings → Video: preferring HQ, the fast wireless wizard and nine cameras per screen are kept in the saved settings. */
    @Test
    public void videoPreferencesAreSaved() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.setSettingsFragment();   // what the drawer's Settings entry calls
        waitFor(() -> a.findViewById(R.id.menu_list) != null && find(a.findViewById(R.id.menu_list), a.getString(R.string.devices_settings_video_settings)) != null);
        tapRow(a.findViewById(R.id.menu_list), a.getString(R.string.devices_settings_video_settings));
        waitFor(() -> a.findViewById(R.id.quality_menu) != null);
        boolean hq = settings.getPreferHighQuality(), fast = settings.getFastWirelessWizard();
        a.findViewById(R.id.quality_menu).performClick();
        a.findViewById(R.id.fast_wireless_menu).performClick();
        a.findViewById(R.id.camera_per_screen_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.opt6)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();

        reset(AppSettings.class, "instance");   // read back what was saved
        AppSettings saved = AppSettings.Companion.getInstance(app);
        assertEquals(!hq, saved.getPreferHighQuality());
        assertEquals(9, saved.getCamerasPerScreen());
        assertEquals(!fast, saved.getFastWirelessWizard());
    }

    /** Back from the player (result 8) the app now and then asks for a rating; agreeing opens the store page and it asks no more. */
    @Test
    public void rateRequestOpensTheStorePage() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent player = new Intent(a, VideoStreamActivity.class);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog() == before; i++) {
            a.startActivityForResult(player, 1);
            shadowOf(a).receiveResult(player, 8, null);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();   // likes the app
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();   // rates it
        assertTrue(settings.isRated());
        Intent store = shadowOf(a).getNextStartedActivity();
        while (store != null && store.getData() == null) store = shadowOf(a).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.zenlero.pro", store.getData().toString());
    }
}
