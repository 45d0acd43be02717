/*
 * Plays 16-bit mono PCM through one streaming AudioTrack that is fed from an in-memory queue. The
 * constructor builds the track through init and starts a thread that, while isLooping holds, polls
 * the queue under the lock and writes each buffer to the track. write starts the track if needed
 * and appends to the queue under the same lock. stop empties the queue and halts the track but
 * keeps it, so a later write restarts it; destroy ends the loop and releases the track.
 */
package com.example.playvideodemo.data;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;

public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    private AudioTrack audioTrack = null;
    int i = 0;
    private boolean isinit = false;
    private boolean isLooping = true;

    /**
     * Zero-length array used only as a monitor; every access to the queue holds it, because the
     * writer thread and callers touch the list at the same time.
     */
    private final byte[] lock = new byte[0];
    private final LinkedList<byte[]> audioDataList = new LinkedList<>();

    public AudioPlayer() {
        init(0, 0, 0);
        Log.v(AudioPlayer.TAG, "audio init");

        new Thread() {
            public void run() {
                while (isLooping) {
                	// The lock stays held during AudioTrack.write, which in stream mode blocks
                	// until the buffer fits, so write and stop wait for that call to finish.
                	synchronized (lock) {
                    	if (!audioDataList.isEmpty()) {
                	        byte[] item = audioDataList.poll();
                	        audioTrack.write(item, 0, item.length);
                    	}
                    }
                }//end while
            }
        }.start();
    }

    public void init(final int samplerate, final int channel, final int resolution) {
        int audio_samplerate = samplerate;
        int chanel = channel;
        int sample = resolution;
    	// A sample rate or resolution of 0 or -1, or a channel of -1, falls back to 8000 Hz, and
    	// the constructor's init(0, 0, 0) always takes this path. Otherwise the given sample rate
    	// is used, and the track is always mono 16-bit.
    	if (samplerate == 0 || sample == 0 || sample == -1 || samplerate == -1 || chanel == -1) {
            Log.v(AudioPlayer.TAG,"AudioTrack param is error");
            audio_samplerate = 8000;
    	}
        // Only the first call builds a track; later calls keep it until destroy resets isinit.
        if (!isinit) {
            int bufsize = AudioTrack.getMinBufferSize(audio_samplerate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Ten times the platform minimum: a minimum of N bytes gives a buffer of 10N bytes.
            bufsize = bufsize * 10;
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                            audio_samplerate,
                                            AudioFormat.CHANNEL_OUT_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            bufsize,
                                            AudioTrack.MODE_STREAM);
            isinit = true;
        } else {
            Log.v(AudioPlayer.TAG, "audioTrack is inited");
        }
    }

    public boolean isAudioPlayerInit() {
        return isinit;
    }

    public void write(byte[] audioData) {
        // Before init, or once destroy has nulled the track, data is dropped silently.
        if (audioTrack != null) {
            play();
            synchronized (lock) {
                audioDataList.add(audioData);
            }
        }
    }

    public void play() {
        // Expects a non-null track; write checks for that before calling.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
    }

    private void pause() {
        if (audioTrack != null) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    public void stop() {
        if (audioTrack != null) {
            // If the track is already stopped, nothing happens and the queue is kept. Otherwise
            // the queue is cleared first so pending buffers are discarded, and flush runs on the
            // paused track to drop its buffered data.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            	synchronized (lock) {
            		audioDataList.clear();
                }
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            }
        }
    }

    /**
     * Ends the writer loop, stops and releases the track. Exceptions are swallowed. With isinit reset, a
     * later init builds a new track.
     */
    public void destroy() {
        if (audioTrack != null) {
            try {
                isLooping = false;
                synchronized (lock) {
                    audioDataList.clear();
                    lock.notify();
                }
                isinit = false;
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (Exception e) {

            }
        }
    }
}
