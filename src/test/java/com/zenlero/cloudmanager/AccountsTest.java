package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudmanager.utils.AccountSettingsItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 and 5: register and activate an account from the login screen; top up the balance on the payment page. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudState state;
    private CloudServer server;
    private AppSettings settings;

    @Before
    public void start() throws Exception {
        for (String f : new String[] {"INSTANCE_OLD", "INSTANCE_NEW"}) reset(CloudApiManager.class, f);
        reset(AppSettings.class, "instance");
        settings = AppSettings.Companion.getInstance(app);
        settings.loadFromRawConfig(new Scanner(app.getResources().openRawResource(R.raw.config)).useDelimiter("\\A").next());
        state = new CloudState();
        server = new CloudServer(state).start(18080, 18081);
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

    private static Object shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_block);
    }

    @Test
    public void registerThenActivateWithTheMailedCode() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.registration_button) != null);
        ((TextView) a.findViewById(R.id.email_text)).setText("new@example.com");
        a.findViewById(R.id.registration_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();
        ((TextView) r.findViewById(R.id.password_text)).setText("secret123");
        ((TextView) r.findViewById(R.id.password_text_repeat)).setText("secret123");
        r.findViewById(R.id.agreement).performClick();
        r.findViewById(R.id.registration_button).performClick();
        waitFor(r::isFinishing);
        assertEquals(26, shadowOf(r).getResultCode());

        // back on the main screen the new account logs in, is told it is not activated, and takes the mailed code
        shadowOf(a).receiveResult(started.intent, 26, null);
        waitFor(() -> shown(a) instanceof AccountNotActivatedFragment && a.findViewById(R.id.code_text) != null);
        ((TextView) a.findViewById(R.id.code_text)).setText(state.lastMail("new@example.com").text);
        waitFor(() -> shown(a) instanceof DevicesFragment);
        assertTrue(state.account("new@example.com").activated);
        assertEquals("new@example.com", settings.getCurrentAccount());
    }

    @Test
    public void topUpOpensThePaymentPageWhichAnswersUnpaid() throws Exception {
        state.addAccount("user@example.com", "secret1", true);
        settings.getAccounts().add(new AccountSettingsItem("user@example.com", "secret1", state.account("user@example.com").rootGroupId, "user", false));
        settings.setCurrentAccount("user@example.com");
        settings.save();

        PayBalanceActivity p = Robolectric.buildActivity(PayBalanceActivity.class, new Intent(app, PayBalanceActivity.class)).setup().get();
        ((TextView) p.findViewById(R.id.payment_text)).setText("25");
        p.findViewById(R.id.pay_button).performClick();
        waitFor(() -> p.findViewById(R.id.web_view) != null && shadowOf((WebView) p.findViewById(R.id.web_view)).getLastLoadedUrl() != null);
        WebView web = p.findViewById(R.id.web_view);
        String link = shadowOf(web).getLastLoadedUrl();
        assertEquals(25, state.payments.values().iterator().next().amount);

        // the page (read as the browser would) leads on to the failure page; the app closes with result 19
        String page;
        try (InputStream in = new URL(link).openStream()) {
            page = new String(in.readAllBytes());
        }
        Matcher next = Pattern.compile("href='([^']+)'").matcher(page);
        assertTrue(next.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new URL(new URL(link), next.group(1)).toString());
        assertTrue(p.isFinishing());
        assertEquals(19, shadowOf(p).getResultCode());
    }
}
