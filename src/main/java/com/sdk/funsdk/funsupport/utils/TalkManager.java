package com.sdk.funsdk.funsupport.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.sdk.funsdk.funsupport.FunSupport;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;

/**
 * Intercom with one FUN device: the talk session (onStartTalk/onStopTalk) and the thread that sends the microphone to it.
 */
public class TalkManager {
	private final Device mDevice;
	private int mTalkId = -1;
	private volatile Thread mThread;

	public TalkManager(Device device) {
		mDevice = device;
	}

	public void onStartTalk() {
		if (mTalkId < 0) mTalkId = FunSupport.getInstance().requestDeviceStartTalk(mDevice);
	}

	public void onStopTalk() {
		if (mTalkId >= 0) FunSupport.getInstance().requestDeviceStopTalk(mTalkId);
		mTalkId = -1;
	}

	public void onStartThread() {
		if (mThread != null) return;
		mThread = new Thread(() -> {
			int size = Math.max(640, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			AudioRecord rec = null;
			try {
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				rec.startRecording();
				byte[] buf = new byte[640];
				while (mThread == Thread.currentThread()) {
					int n = rec.read(buf, 0, buf.length);
					if (n > 0 && mTalkId >= 0) FunSupport.getInstance().requestDeviceSendTalkData(mDevice, buf, n);
					if (n <= 0) Thread.sleep(40);
				}
			} catch (Exception e) {
				Log.e("TalkManager", e.toString());
			} finally {
				if (rec != null) rec.release();
			}
		});
		mThread.start();
	}

	public void onStopThread() {
		mThread = null;
	}
}
