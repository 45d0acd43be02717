package com.zenlero.cloudapi;

import static org.junit.Assert.assertEquals;

import cloudstub.CloudServer;
import cloudstub.CloudState;
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest;
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse;
import com.zenlero.cloudapi.json.SecurityLoginRequest;
import com.zenlero.cloudapi.json.SecurityLoginResponse;
import com.zenlero.cloudapi.utils.CloudError;
import java.net.CookieManager;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The app's cloud interface against the loopback stand-in: login, the root folder, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest {
    @Test
    public void loginListsRootAndRejectsWrongPassword() throws Exception {
        CloudState state = new CloudState();
        state.addAccount("user@example.com", "secret1", true);
        CloudServer server = new CloudServer(state).start(0);
        try {
            // built as CloudApiManager builds it: own cookie jar, Gson
            ZenleroCloudOldRestAPI api = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + server.port(0) + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build())
                    .build().create(ZenleroCloudOldRestAPI.class);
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
