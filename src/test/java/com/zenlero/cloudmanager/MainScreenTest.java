package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.zenlero.cloudapi.utils.CloudUtilsKt;
import com.zenlero.cloudmanager.devicetree.DeviceItem;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import java.util.List;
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

        // the Tuya session that the sign-in opened holds: its home answers
        boolean[] home = {false};
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            public void onSuccess(List<HomeBean> homes) { home[0] = !homes.isEmpty(); }
            public void onError(String code, String error) { }
        });
        waitFor(() -> home[0]);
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
