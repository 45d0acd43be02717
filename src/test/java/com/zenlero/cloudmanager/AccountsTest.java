package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Register and activate an account from the login screen; top up the balance on the payment page. */
public class AccountsTest extends JobTestBase {
    @Test
    public void registerThenActivateWithTheMailedCode() throws Exception {
        MainActivity a = cloudLogin();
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
        waitFor(() -> listLoaded(a));
        assertTrue(state.account("new@example.com").activated);
        assertEquals("new@example.com", settings.getCurrentAccount());
    }

    @Test
    public void topUpOpensThePaymentPageWhichAnswersUnpaid() throws Exception {
        signIn("user@example.com", "secret1");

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
