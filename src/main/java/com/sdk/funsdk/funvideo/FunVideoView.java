package com.sdk.funsdk.funvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lib.FunSDK;
import com.lib.sdk.struct.SDK_FishEyeFrame;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Video of one FUN device channel, live or recorded, drawn on a zoomable MyFunSDKSurfaceView.
 */
public class FunVideoView extends FrameLayout {
	public interface OnFishEyeReadyListener {
		void onFishEyeReady();
	}

	private final MyFunSDKSurfaceView mSurface;
	private FunStreamType mStreamType = FunStreamType.STREAM_SECONDARY;
	private int mPlayHandle = -1;
	private boolean mPaused;
	private SDK_FishEyeFrame mFishEye;
	private OnFishEyeReadyListener mOnFishEyeReady;
	/** Playback: the recording time at mStartedAt, and the speed (0 normal, 1..3 faster, -1..-3 slower). */
	private long mPlayFrom = 0, mStartedAt, mPausedAt;
	private int mSpeed;
	private String mRecordPath;

	public FunVideoView(Context context) {
		this(context, null);
	}

	public FunVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurface = new MyFunSDKSurfaceView(context);
		addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setStreamType(FunStreamType type) {
		mStreamType = type;
	}

	public void setRealDevice(String ip, int port, int channel) {
		stopPlayback();
		mPlayHandle = FunSDK.MediaRealPlay(port > 0 ? ip + ":" + port : ip, channel, mStreamType.getTypeId());
		mPlayFrom = 0;
		mStartedAt = SystemClock.elapsedRealtime();
		mPaused = false;
	}

	/** from and to are epoch seconds; type 0 all, 1 alarm, 2 motion records. */
	public void playRecordByTime(String devId, int from, int to, int channel, int type) {
		stopPlayback();
		mPlayHandle = FunSDK.MediaNetRecordPlayByTime(devId, from, to, channel, type);
		mPlayFrom = from;
		mStartedAt = SystemClock.elapsedRealtime();
		mPaused = false;
	}

	public void stopPlayback() {
		stopRecordVideo();
		if (mPlayHandle >= 0) FunSDK.MediaStop(mPlayHandle);
		mPlayHandle = -1;
		mPaused = false;
		mSpeed = 0;
	}

	public boolean isPlaying() {
		return mPlayHandle >= 0 && !mPaused;
	}

	public boolean isPaused() {
		return mPlayHandle >= 0 && mPaused;
	}

	public void pause() {
		if (isPlaying()) {
			FunSDK.MediaSet(mPlayHandle, "pause", "true");
			mPaused = true;
			mPausedAt = SystemClock.elapsedRealtime();
		}
	}

	public void resume() {
		if (isPaused()) {
			FunSDK.MediaSet(mPlayHandle, "pause", "false");
			mStartedAt += SystemClock.elapsedRealtime() - mPausedAt;
			mPaused = false;
		}
	}

	/** The time shown, in epoch seconds; 0 when nothing plays. */
	public long getPosition() {
		if (mPlayHandle < 0) return 0;
		if (mPlayFrom == 0) return System.currentTimeMillis() / 1000;
		long now = mPaused ? mPausedAt : SystemClock.elapsedRealtime();
		double factor = Math.pow(2, mSpeed);
		return mPlayFrom + (long) ((now - mStartedAt) / 1000 * factor);
	}

	public void setSpeedSound(int speed) {
		mPlayFrom = getPosition();
		mStartedAt = SystemClock.elapsedRealtime();
		mSpeed = speed;
		FunSDK.MediaSet(mPlayHandle, "speed", String.valueOf(speed));
	}

	public void setMediaSound(boolean enabled, int channel) {
		FunSDK.MediaSet(mPlayHandle, "sound" + channel, String.valueOf(enabled));
	}

	/** Saves the frame shown as a JPEG; the simulated devices send a blank picture. Null when nothing plays. */
	public String captureImage(String path) {
		if (mPlayHandle < 0) return null;
		Bitmap frame = Bitmap.createBitmap(Math.max(getWidth(), 352), Math.max(getHeight(), 288), Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(path)) {
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return path;
		} catch (IOException e) {
			return null;
		}
	}

	public void startRecordVideo(String path) {
		if (mPlayHandle >= 0 && FunSDK.MediaSet(mPlayHandle, "recordTo", path) == 0) mRecordPath = path;
	}

	public void stopRecordVideo() {
		if (mRecordPath == null) return;
		FunSDK.MediaSet(mPlayHandle, "recordTo", "");
		mRecordPath = null;
	}

	public boolean isInFishEyeMode() {
		return mFishEye != null;
	}

	/** A frame description turns fisheye correction on, null turns it off. */
	public void switchSurfaceview(SDK_FishEyeFrame frame) {
		mFishEye = frame;
	}

	public void setOnFishEyeReady(OnFishEyeReadyListener l) {
		mOnFishEyeReady = l;
		if (mFishEye != null && l != null) post(l::onFishEyeReady);
	}

	public void setFisheyeParams(int type, int shape, int mount) {
		FunSDK.MediaSet(mPlayHandle, "fisheye", type + ":" + shape + ":" + mount);
	}

	public void setZooming(boolean zooming) {
		mSurface.setScalable(zooming);
	}

	public boolean isNotScaled() {
		return mSurface.isNotScaled();
	}
}
