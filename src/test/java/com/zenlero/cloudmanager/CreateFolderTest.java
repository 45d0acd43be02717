package com.zenlero.cloudmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.zenlero.cloudapi.CloudApiManager;
import com.zenlero.cloudapi.ZenleroCloudOldRestAPI;
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudapi.json.SecurityLoginResponse;
import com.zenlero.cloudmanager.devicetree.FolderItem;
import com.zenlero.cloudmanager.devicetree.TreeBuilderKt;
import com.zenlero.cloudmanager.devicetree.TreeItem;
import java.io.Serializable;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A folder made on the add-folder screens lands in the saved local tree, or on the cloud under the account's root. */
public class CreateFolderTest extends JobTestBase {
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
        AddFolderActivity a = addFolder(AddFolderActivity.class, settings.getDeviceTree(), "Garage");
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());

        TreeItem root = reloaded().getDeviceTree();
        assertTrue(root.getChildren().stream().anyMatch(c -> c instanceof FolderItem && c.getName().equals("Garage")));
    }

    @Test
    public void cloudFolderIsMadeUnderAccountRoot() throws Exception {
        // the session and the shown root folder, as LoginFragment.singin and MainActivity.updateCloudDir get them
        ZenleroCloudOldRestAPI api = CloudApiManager.Companion.getInstance(app).getZenleroAPI();
        SecurityLoginResponse login = api.login(new SecurityLoginRequest("user@example.com", "secret1", false, settings.getCloudApiKey(), "2.0")).execute().body();
        assertEquals(0, login.getError_code());
        TreeItem shown = TreeBuilderKt.buildLocalTree(api.getUserDeviceListDirContent(new GetDeviceListDirContentRequest(login.getRoot_group_id())).execute().body());

        AddCloudFolderActivity a = addFolder(AddCloudFolderActivity.class, shown, "Office");
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(state.groups.values().stream().anyMatch(g -> g.parentId == login.getRoot_group_id() && g.name.equals("Office")));
    }
}
