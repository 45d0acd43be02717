/*
 * Captures microphone PCM with a voice-communication AudioRecord, encodes each read block to G.711
 * A-law and sends it to a device through JAConnector on a worker thread, while keeping an
 * AudioTrack opened on the recorder's audio session. create() is the setup path: initData picks
 * the sample rate and frame buffer, release tears down the track, recorder and echo canceler, then
 * the recorder, the canceler on its session and the track are rebuilt in that order. The recorder
 * and track are static, so every instance shares them. startAudioRecord keeps sending until
 * endAudioRecord stops the recorder, and reports progress through OnCallResultListener.
 */
package com.app.jagles.helper.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import com.app.jagles.audio.BytesTransUtil;
import com.app.jagles.audio.PCMA;
import com.app.jagles.connect.JAConnector;

/**
 * 对讲学习版
 */
public class VoiceHelper3 {

    private static final String TAG = "VoiceHelper3";
    /**
     * Shared instance handed out by init(); the public constructor does not set it, but any
     * instance it builds still uses the same static recorder and track.
     */
    private static VoiceHelper3 mInstance;
    /**
     * 采样率，默认8000
     */
    private int mSampleRate = 8000;

    private int mAudioOutChannel = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Counts initAudioTrack calls across all instances; it is only logged.
     */
    private static int initAudioTrackCount = 0;//判断播放初始化次数
    private int mAudioInChannel = AudioFormat.CHANNEL_IN_MONO;
    /**
     * 数据流的格式，默认格式为16位PCM，兼容性最好 在所有的android设备上都可以使用
     */
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 采样率 最小播放器数据量
     */
    private int mBufferSize = 0;


    /**
     * 声音播放实例
     */
    private static AudioTrack mAudioTrack;
    /**
     * PCM声音数据采集实例
     */
    private static AudioRecord mAudioRecord;
    /**
     * 音频通道
     */
    private int mAudioSessionId = -1;
    /**
     * 采样率为8000下,采样点字节数,也是采集实例下的缓存长度
     */
    private byte[] mPCM = new byte[320];
    /**
     * 是否第二次才重新初始化
     */
    private boolean isReInitAEC = false;

    /**
     * 回声消除器
     */
    private AcousticEchoCanceler mAcousticEchoCanceler = null;
    /**
     * PCM数据读取线程
     */
    private Thread mAudioRecordThread = null;

    /**
     * The first call builds the instance, which runs create(8000) through the constructor; later
     * calls return it unchanged, whatever rate is needed afterwards.
     */
    public static VoiceHelper3 init() {
        if (mInstance == null)
            mInstance = new VoiceHelper3();
        return mInstance;
    }

    /**
     * 构造
     */
    public VoiceHelper3() {
        create(8000);
    }

    /**
     * 重新初始化
     *
     * @return 回声消除器创建失败时是否已重新初始化
     */
    public boolean reInit(int sampleRate) {
        // Clearing the flag lets initAEC make its single retry again.
        isReInitAEC = false;

        create(sampleRate);
        // True only when the echo canceler came back null on the first pass and create ran a
        // second time.
        return isReInitAEC;
    }

    /**
     * 创建基本参数
     */
    public synchronized void create(int sampleRate) {
        //设置数据
        initData(sampleRate);
        // Runs after initData so the new buffer size is ready. The recorder is built before
        // initAEC, which reads its session id, and the track is built last so it can open on that
        // session.
        release();
        //初始化录音
        initAudioRecord();
        //初始化回声消除器
        initAEC();
        //初始化播放器
        if (mAudioTrack == null)
            initAudioTrack();
    }

    private void initData(int sampleRate) {
        // Only 8000 and 16000 are accepted; any other rate keeps the previous rate. A frame holds
        // 20 ms of 16-bit mono audio: 8000 × 0.02 × 2 = 320 bytes, and 16000 gives 640.
        if (sampleRate == 8000 || sampleRate == 16000) {
            mSampleRate = sampleRate;
        }
        if (mSampleRate == 8000) {
            mPCM = new byte[320];
        } else if (mSampleRate == 16000) {
            mPCM = new byte[640];
        }
        // Both the recorder and the track are created with twice this minimum.
        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mAudioInChannel, mAudioFormat);
    }


    /**
     * 释放资源
     */
    public void release() {
        // Frees the track first, then the recorder, then the canceler.
        releaseAudioTrack();
        releaseAudioRecord();
        releaseCanceler();
    }

    public synchronized void releaseAudioTrack() {
        // 停止播放
        if (mAudioTrack != null) {
            // stop() throws IllegalStateException on a track that was never initialized; catching
            // it lets release() still run.
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // 释放资源
            mAudioTrack.release();
            // Clearing the field makes create() build a fresh track and makes getAudioTrack return
            // null until then.
            mAudioTrack = null;
        }
    }

    private void releaseCanceler() {
        if (mAcousticEchoCanceler != null) {
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }
    }

    private void releaseAudioRecord() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            // startAudioRecord and initAEC both test this field for null to detect that no
            // recorder exists.
            mAudioRecord = null;
        }
    }

    /**
     * 初始化声音采集
     */
    private void initAudioRecord() {
        try {
            // If the constructor throws, mAudioRecord stays null because release() cleared it, and
            // mAudioSessionId keeps its previous value.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRate,
                    mAudioInChannel, mAudioFormat, mBufferSize * 2);
            mAudioSessionId = mAudioRecord.getAudioSessionId();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "initAudioRecord: ---->" + mAudioSessionId);
    }

    /**
     * 初始化声音播放
     *
     * @return 播放实例
     */
    public AudioTrack initAudioTrack() {

        // -1 means no recorder session was ever read; otherwise the track is opened on the
        // recorder's session id.
        if (mAudioSessionId != -1) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mAudioOutChannel, mAudioFormat,
                    mBufferSize * 2, AudioTrack.MODE_STREAM, mAudioSessionId);
        } else {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mAudioOutChannel, mAudioFormat,
                    mBufferSize * 2, AudioTrack.MODE_STREAM);
        }
        initAudioTrackCount++;
        Log.i(TAG, "initAudioTrack: --->" + mAudioSessionId + "\t"+initAudioTrackCount);
        return mAudioTrack;
    }

    /**
     * 初始化回声消除器，需要AudioRecord初始化后调用
     */

    private void initAEC() {
        // The canceler is attached to the recorder's session, so nothing can be done without a
        // recorder.
        if (mAudioRecord == null)
            return;
        // 获取回声消除器，并设置开启
        if (AcousticEchoCanceler.isAvailable()) {
            mAudioSessionId = mAudioRecord.getAudioSessionId();
            mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioSessionId);
            Log.i(TAG, "initAEC: ----->" + mAcousticEchoCanceler+"\t"+isReInitAEC+"\t"+mAudioSessionId);
            if (mAcousticEchoCanceler != null) {
                mAcousticEchoCanceler.setEnabled(true);
                Log.i(TAG, "initAEC: check------>" + mAcousticEchoCanceler.getEnabled());
            } else if (!isReInitAEC) {
                //使用通道全局编号创建回声消除器失败

                isReInitAEC = true;
                // When create() returns null, the whole create runs once more at the same rate;
                // the flag, now true, stops that nested run from retrying again.
                create(mSampleRate);
            }
        }
    }

    /**
     * 重置重新初始化标记（参数未使用）
     *
     * @param reInitAEC
     */
    public void setReInitAEC(boolean reInitAEC) {
        // The flag is cleared whatever is passed in.
        this.isReInitAEC = false;
    }

    /**
     * 获取回声消除器
     *
     * @return 回声消除器
     */
    public synchronized AcousticEchoCanceler getAcousticEchoCanceler() {
        return mAcousticEchoCanceler;
    }

    /**
     * 获取播放器
     *
     * @return 播放实例
     */
    public synchronized AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * 开始对讲
     */
    public void startAudioRecord(final String key,final int channel,final int index) {
        // Only one worker at a time; the thread field is cleared only by endAudioRecord.
        if (mAudioRecord == null)
            return;
        if (mAudioRecordThread != null)
            return;
        mAudioRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any earlier audio call on this key and index is hung up before a new one is
                // placed.
                JAConnector.handUpDeviceAudio(key, index);
                //呼叫设备音频
                int audioId = JAConnector.callDeviceAudio(key, channel, index);
                Log.i(TAG, "startAudioRecord: ------>" + audioId);
                // A non-zero id goes to the listener and the thread ends without recording.
                if (audioId != 0) {
                    if (mListener != null) {
                        mListener.onCallResult(audioId);
                    }
                    return;
                }
                //开始采集声音
                try {
                    // If this throws, the state is not RECORDING, so the loop exits on its first
                    // check and the call is hung up.
                    mAudioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // The loop runs until the recording state leaves RECORDSTATE_RECORDING, which
                // endAudioRecord's stop() causes.
                while (true) {
                    Log.i(TAG, "startAudioRecord: ----getRecordingState-->" + mAudioRecord.getRecordingState());
                    if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        int read = mAudioRecord.read(mPCM, 0, mPCM.length);
                        if (read > 0) {
                            // A-law uses one byte per 16-bit sample, so a 320-byte read fills 160
                            // bytes.
                            byte[] pcm_a = new byte[read / 2];
                            byte[] bytes = PCMA.linear2alaw(BytesTransUtil.Bytes2Shorts(mPCM), 0, pcm_a, read);
                            if (bytes.length > 0) {
                                if (mListener != null) {
                                    // Result 1 is reported once for every packet sent, not once
                                    // per call.
                                    mListener.onCallResult(1);
                                }
                                JAConnector.sendAudioPacket(key, bytes, bytes.length, 20, "G711A", mSampleRate, 16, 1, 2, index);
                            }

                        }
                    } else {
                        break;
                    }
                }
                // Hangs up after the loop ends, then reports 0 to signal the end of the talk
                // session.
                JAConnector.handUpDeviceAudio(key, index);
                if (mListener != null) {
                    mListener.onCallResult(0);
                }
            }
        });
        mAudioRecordThread.start();
    }

    /**
     * 结束对讲
     */
    public void endAudioRecord(final String key, final int port, final int index) {
        if (mAudioRecord != null) {
            // stop() ends the worker's loop. The thread is not joined, so it may still be hanging
            // up after this method returns.
            mAudioRecord.stop();
            mAudioRecordThread = null;
        }
    }

    /**
     * May be null and is checked before each callback; callbacks arrive on the worker thread.
     */
    public OnCallResultListener mListener;

    /**
     * 回调监听
     *
     * @param listener
     */
    public void setOnCallResultListener(OnCallResultListener listener) {
        this.mListener = listener;
    }

    public interface OnCallResultListener {
        /**
         * 结果返回
         *
         * @param result 非0的呼叫结果为呼叫失败;1:正在发送音频 0:结束对讲
         */
        void onCallResult(int result);
    }
}
