package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import com.zenlero.cloudapi.utils.CloudUtilsKt;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import org.junit.Before;
import org.junit.Test;

/** MainActivity as the launcher starts it, against the cloud stand-in on the brand config's ports. */
public class MainScreenTest extends JobTestBase {
    @Before
    public void garageCamera() {
        state.addDevice("user@example.com", state.account("user@example.com").rootGroupId, 7001, "Garage camera", 0, 1, 1);
    }

    @Test
    public void logInRejectsWrongPasswordThenShowsTheAccountTree() throws Exception {
        MainActivity a = cloudLogin();
        ((TextView) a.findViewById(R.id.email_text)).setText("user@example.com");
        ((TextView) a.findViewById(R.id.password_text)).setText("wrong");
        a.findViewById(R.id.signin_button).performClick();
        TextInputLayout password = a.findViewById(R.id.password_block);
        waitFor(() -> password.getError() != null);
        assertEquals(a.getString(CloudUtilsKt.getCloudError(205)), password.getError().toString());

        ((TextView) a.findViewById(R.id.password_text)).setText("secret1");
        a.findViewById(R.id.signin_button).performClick();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Garage camera"));
        assertEquals("user@example.com", settings.getCurrentAccount());
    }

    @Test
    public void localTreeListsTheSavedDevices() throws Exception {
        TreeItem root = settings.getDeviceTree();
        DeviceItem hall = new DeviceItem();
        hall.setName("Hall camera");
        hall.setParent(root);
        root.getChildren().add(hall);
        settings.saveDevices();

        MainActivity a = launch();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Hall camera"));
    }

    @Test
    public void cloudTreeOfTheSignedInAccount() throws Exception {
        signIn("user@example.com", "secret1");

        MainActivity a = launch();
        waitFor(() -> screen(a.getWindow().getDecorView()).contains("Garage camera"));
    }
}
