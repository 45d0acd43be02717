package com.zenlero.cloudapi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest;
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudapi.json.SecurityLoginResponse;
import com.zenlero.cloudapi.utils.CloudError;
import com.zenlero.cloudmanager.utils.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CloudApiManager against the loopback stand-in: login, the root folder, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest {
    @Test
    public void loginListsRootAndRejectsWrongPassword() throws Exception {
        CloudState state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        CloudServer server = new CloudServer(state).start(18080);
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            AppSettings.Companion.getInstance(ctx).setCloudServerURL("http://127.0.0.1:18080/");
            ZenleroCloudOldRestAPI api = CloudApiManager.Companion.getInstance(ctx).getZenleroAPI();
            GetDeviceListDirContentRequest root = new GetDeviceListDirContentRequest(state.account("user@example.com").rootGroupId);
            assertEquals(CloudError.SESSION_1001_INVALID_SESSION.getErrorCode(), api.getUserDeviceListDirContent(root).execute().body().getError_code());

            SecurityLoginResponse login = api.login(new SecurityLoginRequest("user@example.com", "secret1", false, "key", "2.0")).execute().body();
            assertEquals(0, login.getError_code());
            GetUserDeviceListDirContentResponse list = api.getUserDeviceListDirContent(new GetDeviceListDirContentRequest(login.getRoot_group_id())).execute().body();
            assertEquals(0, list.getError_code());
            assertEquals(login.getRoot_group_id(), list.getCameras_group_id());
            assertEquals("/", list.getCameras_group_full_path());

            SecurityLoginResponse wrong = api.login(new SecurityLoginRequest("user@example.com", "bad", false, "key", "2.0")).execute().body();
            assertEquals(CloudError.OLD_USER_205_PASSWORD_INCORECT.getErrorCode(), wrong.getError_code());
        } finally {
            server.stop();
        }
    }
}
