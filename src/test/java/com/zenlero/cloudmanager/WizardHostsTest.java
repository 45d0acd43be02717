package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.google.android.material.textfield.TextInputLayout;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.utils.CloudUtilsKt;
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootErrorFragment;
import com.zenlero.cloudmanager.devices.SdkType;
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem;
import com.zenlero.cloudmanager.restorepasswordfragments.RestorePasswordSuccessFragment;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import com.zenlero.cloudmanager.utils.GeneralUtilityKt;
import java.lang.reflect.Field;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wizard hosts started as the app starts them, walked with their own buttons against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardHostsTest {
    private static final String ME = "user@example.com";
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
        state.addAccount(ME, "secret1", true);
        server = new CloudServer(state).start(18080, 18081);
        // signed in earlier: the first protected call logs in again with the saved password
        settings.getAccounts().add(new AccountSettingsItem(ME, "secret1", state.account(ME).rootGroupId, "user", false));
        settings.setCurrentAccount(ME);
        settings.setSignedAccount(ME);
        settings.save();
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

    private static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_block);
    }

    private static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private <T extends Activity> T launch(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void restorePasswordRefusesAnUnknownMailThenSendsANewPassword() throws Exception {
        Intent intent = new Intent(app, RestorePasswordActivity.class).putExtra("user_email_intent_name", "nobody@example.com");
        RestorePasswordActivity a = launch(RestorePasswordActivity.class, intent);
        a.findViewById(R.id.restore_password_button).performClick();
        TextInputLayout email = a.findViewById(R.id.email_block);
        waitFor(() -> email.getError() != null);
        assertEquals(a.getString(CloudUtilsKt.getCloudError(204)), email.getError().toString());

        ((TextView) a.findViewById(R.id.email_text)).setText(ME);
        a.findViewById(R.id.restore_password_button).performClick();
        waitFor(() -> shown(a) instanceof RestorePasswordSuccessFragment);
        assertEquals(state.account(ME).password, state.lastMail(ME).text);
        a.findViewById(R.id.done_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cloudRebootOfADeviceTheCloudDoesNotKnowEndsOnTheErrorPage() throws Exception {
        CloudDeviceItem dev = new CloudDeviceItem();
        dev.setSdkType(SdkType.VIRTUAL.getType());
        dev.setAddressMAC(GeneralUtilityKt.macLongToStr(0x0200000000AAL));
        Intent intent = new Intent(app, DeviceCloudRebootActivity.class).putExtra("curent_device_intent_name", dev);
        DeviceCloudRebootActivity a = launch(DeviceCloudRebootActivity.class, intent);
        a.findViewById(R.id.next_btn).performClick();   // sends the reboot request
        waitFor(a::getNextEnabled);
        a.findViewById(R.id.next_btn).performClick();   // shows what went wrong
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof CloudRebootErrorFragment);
        assertEquals(a.getString(R.string.common_buttons_retry), ((TextView) a.findViewById(R.id.next_text)).getText().toString());
    }
}
