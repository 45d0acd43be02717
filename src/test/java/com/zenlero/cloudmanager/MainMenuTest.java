package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Accounts, partner contacts and the device-list menu: the drawer switches the main screen, the FAB's bottom sheet opens the add screens. */
public class MainMenuTest extends JobTestBase {
    @Before
    public void signedIn() {
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
        state.partnerPages.put("partner1", "<html><body>Installer: 555-0100</body></html>");
        signIn("user@example.com", "secret1");
    }

    private static Dialog partnerPrompt() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.partner_name) != null).findFirst().orElse(null);
    }

    @Test
    public void drawerAndBottomSheetSwitchTheScreen() throws Exception {
        MainActivity a = launch();

        // the FAB's sheet: "add device" swaps in the ways to add one, "add manually" opens the cloud add screen
        a.findViewById(R.id.fab).performClick();
        RecyclerView sheet = a.getBottomSheetDialog().findViewById(R.id.bottom_menu);
        assertTrue(tapTitled(sheet, a.getString(R.string.devices_add_device)));
        assertTrue(tapTitled(sheet, a.getString(R.string.devices_add_device_add_manually)));
        assertEquals(AddCloudDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        RecyclerView drawer = a.findViewById(R.id.navigation_list);
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, a.getString(R.string.common_menu_settings)));
        waitFor(() -> shown(a) instanceof SettingsFragment && a.findViewById(R.id.contacts_hidden_block) != null
                && !((DrawerLayout) a.findViewById(R.id.drawer)).isDrawerVisible(GravityCompat.START)); // the drawer has slid away
        // ten taps on the settings screen's hidden block, the app's version line, ask for the installer's partner ID; its contacts page opens
        TextView version = a.findViewById(R.id.settings_version_number);
        assertEquals("1.0", version.getText().toString());
        // tapped until the prompt shows, as a tap right after the drawer has closed may not reach the screen
        waitFor(() -> { touch(version); return partnerPrompt() != null; });
        Dialog ask = partnerPrompt();
        ((TextView) ask.findViewById(R.id.partner_name)).setText("partner1");
        ask.findViewById(R.id.positive_btn).performClick();
        waitFor(() -> shown(a) instanceof ContactsFragment);
        assertTrue(settings.getCurrentContactsHTML().contains("555-0100"));
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, a.getString(R.string.common_menu_contacts))); // the drawer now lists the contacts page
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, a.getString(R.string.common_menu_my_accounts)));
        waitFor(() -> shown(a) instanceof AccountManageFragment);
        a.openDrawer();
        waitFor(() -> tapTitled(drawer, "user@example.com"));
        waitFor(() -> listLoaded(a));
    }
}
