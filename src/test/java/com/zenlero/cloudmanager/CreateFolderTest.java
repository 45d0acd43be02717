package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.ZenleroCloudOldRestAPI;
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudapi.json.SecurityLoginResponse;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.devicetree.TreeBuilderKt;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import com.zenlero.cloudmanager.utils.AppSettings;
import java.io.Serializable;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: a folder made on the add-folder screens lands in the saved local tree, or on the cloud under the account's root. */
@RunWith(RobolectricTestRunner.class)
public class CreateFolderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        reset(AppSettings.class, "instance");
        reset(CloudApiManager.class, "INSTANCE_OLD");
        reset(CloudApiManager.class, "INSTANCE_NEW");
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Types the name and presses add, as a user does; MainActivity passes the folder shown as "current_folder_name". */
    private static <T extends Activity> T addFolder(Class<T> type, TreeItem shown, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("current_folder_name", (Serializable) shown);
        T a = Robolectric.buildActivity(type, intent).setup().get();
        ((EditText) a.findViewById(R.id.name_text)).setText(name);
        a.findViewById(R.id.add_button).performClick();
        return a;
    }

    @Test
    public void localFolderIsSavedInDeviceTree() throws Exception {
        AddFolderActivity a = addFolder(AddFolderActivity.class, AppSettings.Companion.getInstance(ctx).getDeviceTree(), "Garage");
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());

        reset(AppSettings.class, "instance"); // read back what was saved
        TreeItem root = AppSettings.Companion.getInstance(ctx).getDeviceTree();
        assertTrue(root.getChildren().stream().anyMatch(c -> c instanceof FolderItem && c.getName().equals("Garage")));
    }

    @Test
    public void cloudFolderIsMadeUnderAccountRoot() throws Exception {
        CloudState state = new CloudState();
        CloudState.Account acc = state.addAccount("user@example.com", "secret1", true);
        CloudServer server = new CloudServer(state).start(18080);
        try {
            AppSettings settings = AppSettings.Companion.getInstance(ctx);
            settings.setCloudServerURL("http://127.0.0.1:18080/");
            // the session and the shown root folder, as LoginFragment.singin and MainActivity.updateCloudDir get them
            ZenleroCloudOldRestAPI api = CloudApiManager.Companion.getInstance(ctx).getZenleroAPI();
            SecurityLoginResponse login = api.login(new SecurityLoginRequest("user@example.com", "secret1", false, settings.getCloudApiKey(), "2.0")).execute().body();
            assertEquals(0, login.getError_code());
            TreeItem shown = TreeBuilderKt.buildLocalTree(api.getUserDeviceListDirContent(new GetDeviceListDirContentRequest(login.getRoot_group_id())).execute().body());

            AddCloudFolderActivity a = addFolder(AddCloudFolderActivity.class, shown, "Office");
            for (int i = 0; i < 200 && !a.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(a.isFinishing());
            assertEquals(1, shadowOf(a).getResultCode());
            assertTrue(state.groups.values().stream().anyMatch(g -> g.parentId == acc.rootGroupId && g.name.equals("Office")));
        } finally {
            server.stop();
        }
    }
}
