// Stand-in for the native library libzlnetsdk behind com.selvara.zlnetsdk.ZLNetSDKJni, as a Robolectric shadow: logs in to the
// ZENO devices of camsim.SimCameras (last error 100: wrong user or password; 3: device not reached).
package camsim;

import com.selvara.zlnetsdk.ZLDisConnect;
import com.selvara.zlnetsdk.ZLIDVRHeartBeat;
import com.selvara.zlnetsdk.ZLNET_DEVICEINFO;
import com.selvara.zlnetsdk.ZLNET_LOGIN_PARAM;
import com.selvara.zlnetsdk.ZLNetSDKJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ZLNetSDKJni.class)
public class ShadowZLNetSDKJni {
    public static final long ERR_PASSWORD = 100, ERR_CONNECT = 3;
    private static final Map<Integer, SimCameras.Cam> logins = new ConcurrentHashMap<>();
    private static final ThreadLocal<Long> lastError = ThreadLocal.withInitial(() -> 0L);
    private static int next = 1;

    @Implementation
    protected boolean ZLNET_Init(ZLDisConnect disconnect, int user, String config, int func) { return true; }

    @Implementation
    protected void ZLNET_SetHeartBeatCallBack(ZLIDVRHeartBeat cb, int user) {}

    /** Returns a login handle above 0 and fills info, or 0 with the reason in ZLNET_GetLastError. */
    @Implementation
    protected int ZLNET_Login(ZLNET_LOGIN_PARAM p, int waitMs, ZLNET_DEVICEINFO info) {
        SimCameras.Cam c = SimCameras.find(SimCameras.ZENO, p.szIP, p.nPort);
        if (c == null || !c.auth(p.szUser, p.szPass)) {
            lastError.set(c == null ? ERR_CONNECT : ERR_PASSWORD);
            return 0;
        }
        info.nChannelNum = c.channels;
        info.szDevType = c.channels > 1 ? "NVR" : "IPC";
        synchronized (logins) {
            logins.put(next, c);
            return next++;
        }
    }

    @Implementation
    protected boolean ZLNET_Logout(int handle) { return logins.remove(handle) != null; }

    @Implementation
    protected long ZLNET_GetLastError() { return lastError.get(); }
}
