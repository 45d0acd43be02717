// Stand-in for the Tuya camera SDK's P2P session (an ICameraP2P) with a camera of the device cloud (TuyaHomeSdk).
// A session opens when the device is paired and online; live video and playback deliver a blank frame stamped
// with the time shown; the recordings are the camera's alarm clips (one minute from each alarm message).
package com.tuya.smart.camera.ipccamerasdk.p2p;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OnP2PCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraP2P implements ICameraP2P {
    static final int WIDTH = 640, HEIGHT = 360, ERR_OFFLINE = -3, ERR_NOT_CONNECTED = -4;
    final String devId;
    boolean created, connected, muted = true, talking;
    int sessionId;
    long playTime, talkBytes;
    OnP2PCameraListener listener;

    public CameraP2P(String devId) { this.devId = devId; }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    void ok(OperationDelegateCallBack cb, String data) { if (cb != null) post(() -> cb.onSuccess(sessionId, 0, data)); }
    void fail(OperationDelegateCallBack cb, int err) { if (cb != null) post(() -> cb.onFailure(sessionId, 0, err)); }
    boolean online() {
        DeviceBean d = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        return d != null && Boolean.TRUE.equals(d.isOnline);
    }

    public void createDevice(OperationDelegateCallBack cb) {
        created = online();
        if (created) ok(cb, devId);
        else fail(cb, ERR_OFFLINE);
    }
    public void connect(OperationDelegateCallBack cb) {
        connected = created && online();
        if (!connected) {
            fail(cb, ERR_OFFLINE);
            return;
        }
        sessionId = devId.hashCode() & 0xffff;
        ok(cb, "");
    }
    public void disconnect(OperationDelegateCallBack cb) {
        connected = false;
        playTime = 0;
        ok(cb, "");
    }
    public void generateCameraView(Object view) { }
    public void registorOnP2PCameraListener(OnP2PCameraListener l) { listener = l; }
    public void removeOnP2PCameraListener() { listener = null; }

    /** A blank (black) frame stamped with the time shown, in seconds. */
    void frame(long time) {
        OnP2PCameraListener l = listener;
        if (l == null) return;
        ByteBuffer y = ByteBuffer.allocate(WIDTH * HEIGHT), u = ByteBuffer.allocate(WIDTH * HEIGHT / 4), v = ByteBuffer.allocate(WIDTH * HEIGHT / 4);
        post(() -> l.onReceiveFrameYUVData(sessionId, y, u, v, WIDTH, HEIGHT, 15, 1, time, 0, 0, this));
    }
    public void startPreview(int clarity, OperationDelegateCallBack cb) {
        if (!connected) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        playTime = 0;
        frame(System.currentTimeMillis() / 1000);
        ok(cb, String.valueOf(clarity));
    }
    public void stopPreview(OperationDelegateCallBack cb) { ok(cb, ""); }
    public void startPlayBack(int startTime, int endTime, int time, OperationDelegateCallBack cb) {
        if (!connected) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        playTime = time;
        frame(time);
        ok(cb, "");
    }
    public void pausePlayBack(OperationDelegateCallBack cb) {
        if (connected) ok(cb, "");
        else fail(cb, ERR_NOT_CONNECTED);
    }
    public void resumePlayBack(OperationDelegateCallBack cb) {
        if (!connected) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        frame(playTime);
        ok(cb, "");
    }
    public void stopPlayBack(OperationDelegateCallBack cb) {
        playTime = 0;
        ok(cb, "");
    }

    public void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack cb) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        long from = c.getTimeInMillis() / 1000;
        TuyaHomeSdk.getMessageInstance().getMessageList(0, Integer.MAX_VALUE, from, from + 86399, new ITuyaDataCallback<MessageListBean>() {
            public void onSuccess(MessageListBean list) {
                JSONArray items = new JSONArray();
                try {
                    for (int i = list.datas.size() - 1; i >= 0; i--) {
                        MessageBean m = list.datas.get(i);
                        if (devId.equals(m.msgSrcId)) items.put(new JSONObject().put("startTime", m.time).put("endTime", m.time + 60));
                    }
                    cb.onSuccess(sessionId, 0, new JSONObject().put("count", items.length()).put("items", items).toString());
                } catch (JSONException e) { cb.onFailure(sessionId, 0, -1); }
            }
            public void onError(String code, String msg) { cb.onFailure(sessionId, 0, -1); }
        });
    }

    /** Saves the current (blank) frame as a JPEG in the directory and answers its path at once, on this thread. */
    public void snapshot(String directory, Context context, OperationDelegateCallBack cb) {
        if (!connected) {
            cb.onFailure(sessionId, 0, ERR_NOT_CONNECTED);
            return;
        }
        File f = new File(directory, devId + "_" + System.currentTimeMillis() + ".jpg");
        Bitmap b = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            cb.onFailure(sessionId, 0, -1);
            return;
        }
        cb.onSuccess(sessionId, 0, f.getAbsolutePath());
    }
    public void setMute(int mute, OperationDelegateCallBack cb) {
        muted = mute == 1;
        ok(cb, String.valueOf(mute));
    }
    public void startAudioTalk(OperationDelegateCallBack cb) {
        if (!connected) {
            fail(cb, ERR_NOT_CONNECTED);
            return;
        }
        talking = true;
        ok(cb, "");
    }
    public void stopAudioTalk(OperationDelegateCallBack cb) {
        talking = false;
        ok(cb, "");
    }
    public void sendAudioTalkData(byte[] data, int length) { if (talking) talkBytes += length; }
}
