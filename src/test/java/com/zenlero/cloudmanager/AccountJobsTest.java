package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Saved accounts, as the drawer's "My accounts" shows them. */
public class AccountJobsTest extends JobTestBase {
    private MainActivity manageScreen() throws Exception {
        state.addAccount("other@example.com", "secret2", true);
        state.account("user@example.com").realAmount = 1250;
        signIn("user@example.com", "secret1");
        signIn("other@example.com", "secret2");
        settings.setCurrentAccount("");
        settings.save();
        MainActivity a = launch();
        RecyclerView drawer = a.findViewById(R.id.navigation_list);
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, a.getString(R.string.common_menu_my_accounts)));
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("$12.5"));
        return a;
    }

    /** The account list's row that shows the email. */
    private static View row(MainActivity a, String email) {
        RecyclerView list = a.findViewById(R.id.account_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (screen(list.getChildAt(i)).contains(email)) return list.getChildAt(i);
        return null;
    }

    @Test
    public void manageSavedAccountsShowsBalancesAndRemoves() throws Exception {
        MainActivity a = manageScreen();
        row(a, "other@example.com").findViewById(R.id.remove).performClick();
        waitFor(() -> row(a, "other@example.com") == null);
        assertEquals(1, settings.getAccounts().size());
        assertEquals("user@example.com", reloaded().getAccounts().get(0).getLogin());
    }

    @Test
    public void detailsThenDeleteTheAccount() throws Exception {
        MainActivity a = manageScreen();
        row(a, "user@example.com").findViewById(R.id.schedule_item).performClick();
        IntentForResult[] opened = {null};
        waitFor(() -> opened[0] != null || (opened[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        AccountDetailsActivity details = Robolectric.buildActivity(AccountDetailsActivity.class, opened[0].intent).setup().get();
        waitFor(() -> screen(details.getWindow().getDecorView()).contains("$12.5"));

        details.findViewById(R.id.delete_item).performClick();
        IntentForResult del = shadowOf(details).getNextStartedActivityForResult();
        DeleteAccountActivity d = Robolectric.buildActivity(DeleteAccountActivity.class, del.intent).setup().get();
        d.findViewById(R.id.delete_account_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.zenlero.pro.R.id.positive_btn).performClick();
        waitFor(d::isFinishing);
        assertNull(state.account("user@example.com"));

        shadowOf(details).receiveResult(del.intent, shadowOf(d).getResultCode(), null); // logs out
        shadowOf(a).receiveResult(opened[0].intent, shadowOf(details).getResultCode(), null);
        waitFor(() -> row(a, "user@example.com") == null);
        assertFalse(reloaded().getAccounts().stream().anyMatch(x -> x.getLogin().equals("user@example.com")));
    }
}
