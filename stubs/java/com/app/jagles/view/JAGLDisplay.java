// Stand-in for the JAGLES SDK's GL display (com.app.jagles.view.JAGLDisplay), drawn by its native library: connects its cells to
// JA devices through JAConnector, reports the connection as the SDK does (local broadcast "ja_result_connect"), and reports first
// frames, recordings and frame times; the simulated devices send a blank picture.
package com.app.jagles.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.jagles.connect.JAConnector;
import com.app.jagles.connect.listener.osd.FrameResultAbs;
import com.app.jagles.connect.listener.searchBackTime.SearchRecordTimeAbs;
import com.app.jagles.video.GLVideoConnect;
import com.app.jagles.video.GLVideoRender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import camsim.SimCameras.Cam;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class JAGLDisplay extends GLSurfaceView {
    public GLVideoRender mRender = new GLVideoRender();
    /** Called when a double tap's zoom ends: 1 one cell was enlarged or the grid restored. */
    public Function1<Integer, Unit> mAnimationEndListener;
    public int onePlayIndex;
    private boolean mOnePlay;
    private int mSplit, mPageCount = 1, mBorderColor;
    private boolean mScrollEnable = true;
    private SearchRecordTimeAbs mSearchRecordTimeAbs;
    private FrameResultAbs mFrameResultAbs;
    /** cell index: session key. */
    private final Map<Integer, String> mCells = new ConcurrentHashMap<>();
    private final Map<Integer, String> mRecords = new ConcurrentHashMap<>();
    private static final ExecutorService sThread = Executors.newSingleThreadExecutor();
    private final GestureDetector mGestures;

    public JAGLDisplay(Context context) { this(context, null); }

    public JAGLDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int cols = mSplit >= 4 ? 3 : mSplit >= 1 ? 2 : 1;
                int cell = (int) (e.getY() * cols / Math.max(1, getHeight())) * cols + (int) (e.getX() * cols / Math.max(1, getWidth()));
                mOnePlay = !mOnePlay && cols > 1;
                if (mOnePlay) onePlayIndex = cell;
                if (mAnimationEndListener != null) mAnimationEndListener.invoke(1);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return mGestures.onTouchEvent(event) || super.onTouchEvent(event); }

    private void report(int state, int index, String key) {
        Intent i = new Intent("ja_result_connect");
        i.putExtra("ja_key_connect_state", state);
        i.putExtra("ja_key_connect_index", index);
        i.putExtra("ja_key_connect_message", key);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    /** credentials: "user:password". */
    public void connect(String key, String address, String credentials, int index, int channel, boolean p2p) {
        int c = credentials.indexOf(':');
        String user = c < 0 ? credentials : credentials.substring(0, c), pwd = c < 0 ? "" : credentials.substring(c + 1);
        sThread.execute(() -> {
            int state = JAConnector.connect(key + "#" + index, address, user, pwd);
            if (state == JAConnector.STATE_CONNECTED) mCells.put(index, key + "#" + index);
            report(state, index, key);
        });
    }

    public void disconnect(int index) {
        String key = mCells.remove(index);
        if (key != null) JAConnector.disconnect(key);
    }

    private Cam cam(int index) {
        String key = mCells.get(index);
        return key == null ? null : JAConnector.device(key);
    }

    /** Shows channel in cell index; the first frame is reported if the device has that channel. */
    public void openVideo(int stream, int channel, int index, boolean hardDecode) {
        Cam c = cam(index);
        if (c == null || channel < 0 || channel >= c.channels) return;
        c.settings.put("live" + channel, String.valueOf(stream));
        sThread.execute(() -> {
            GLVideoRender.OnRenderFrameListener l = mRender.mFirstFrameListener;
            if (l != null) l.firstFramePlayed(352, 288);
            FrameResultAbs f = mFrameResultAbs;
            if (f != null) f.onFrameResultCallBack(0, 0, 40, index, 1, System.currentTimeMillis());
        });
    }

    public void closeVideo(int stream, int channel, int index) {
        Cam c = cam(index);
        if (c != null) c.settings.remove("live" + channel);
    }

    public void closeVideo(String key, int stream, int channel, int index) { closeVideo(stream, channel, index); }

    private static int recType(long t) { return t == 3 ? 4 : (int) t; }

    /** Reports the recordings between start and end (seconds) to the SearchRecordTimeAbs, then the result. */
    public void searchRecordTime(int start, int end, int channel, int index, GLVideoConnect.OnCommandResultListener l) {
        Cam c = cam(index);
        sThread.execute(() -> {
            if (c == null) {
                if (l != null) l.onCommandResult(-1, 0, 0, "not connected");
                return;
            }
            List<long[]> found = c.recordings(channel, start, end);
            for (int i = 0; i < found.size() && mSearchRecordTimeAbs != null; i++) {
                long[] r = found.get(i);
                mSearchRecordTimeAbs.onSearchRecordTimeCallBack((int) r[0], (int) r[1], recType(r[3]), index, i == found.size() - 1 ? 1 : 0);
            }
            if (l != null) l.onCommandResult(0, 0, 0, "");
        });
    }

    /** Plays the recording from time (seconds). */
    public void startPlayback(int time, int channel, int index) {
        Cam c = cam(index);
        if (c == null || c.recordings(channel, time, time).isEmpty()) return;
        c.settings.put("playback" + channel, String.valueOf(time));
        sThread.execute(() -> {
            if (mRender.mFirstFrameListener != null) mRender.mFirstFrameListener.firstFramePlayed(352, 288);
            if (mFrameResultAbs != null) mFrameResultAbs.onFrameResultCallBack(0, 0, 40, index, 1, time * 1000L);
        });
    }

    public void stopPlayback(int channel, int index) {
        Cam c = cam(index);
        if (c != null) c.settings.remove("playback" + channel);
    }

    public boolean startScreenChannelRecord(String path, int channel) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 1, 0x67});
        } catch (IOException e) {
            return false;
        }
        mRecords.put(channel, path);
        return true;
    }

    public void stopScreenChannelRecord(int channel) { mRecords.remove(channel); }

    /** Saves the cell's picture as PNG: blank, as the simulated devices send. */
    public boolean captureImageByIndex(String path, int index, int channel) {
        if (cam(index) == null) return false;
        Bitmap b = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void setSearchRecordTimeAbs(SearchRecordTimeAbs a) { mSearchRecordTimeAbs = a; }
    public void setFrameResultAbs(FrameResultAbs a) { mFrameResultAbs = a; }
    public void setSplit(int split) { mSplit = split; }
    public void setPageCount(int count) { mPageCount = count; }
    public void setBorderColor(int color) { mBorderColor = color; }
    public void setScrollEnable(boolean enable) { mScrollEnable = enable; }
    public boolean isOnePlay() { return mOnePlay; }
}
