/*
 * Captures mono 16-bit PCM from the voice-communication source and delivers it in frames of 1/25
 * second. StartRecord builds the AudioRecord, sizes the frame buffer and starts RecordThread. The
 * thread reads until the volatile isRecording flag drops, and StopRecord clears that flag, joins
 * the thread and only then stops and releases the recorder.
 */
package com.selvara.zlplaysdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecorder {
private static final int FRAME_RATE=25;
	
	private AudioRecord audioRecorder = null;
	private byte audioData[] = null;
	private int audioLength = 0;
	private AudioRecorderFun audioCallback = null;
	private long audioUser = 0;
	
	private volatile boolean isRecording = false;
	private RecordThread thread = null;
	
	boolean IsRecording(){
		return isRecording;
	}
	boolean StartRecord(AudioRecorderFun callback, int channel,int bits, int sample, long user){
		if (isRecording){
			return false;
		}
		int frequency = sample;
		int format = AudioFormat.ENCODING_PCM_16BIT;
		// Capture is always mono; channel only affects the frame size
		int channelconfiguration = AudioFormat.CHANNEL_IN_MONO;
		int minBuffer = AudioRecord.getMinBufferSize(frequency, channelconfiguration, format);
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, frequency, channelconfiguration, format, minBuffer);
		if (audioRecorder == null){
			return false;
		}
		if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED){
			audioRecorder.release();
			audioRecorder = null;
			return false;
		}
		// Bytes per 1/25 second: channel 1, 16 bits and 8000 Hz give 1*8000*2/25 = 640. The bits
		// value only sizes the frame; the format stays 16-bit.
		audioLength = channel * sample * (bits / 8) / FRAME_RATE;
		audioData = new byte[audioLength];
		audioCallback = callback;
		audioUser = user;
		
		isRecording = true;
		
		if (thread == null){
			thread = new RecordThread();
		}
		thread.start();
		
		return true;
	}
	
	void StopRecord(){
		if (!isRecording){
			return;
		}
		isRecording = false;
		if (audioRecorder != null){
			try {
				// Joining first means no read can still be running on the recorder when it is
				// released.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder = null;
			thread = null;
		}
	}
	
	private class RecordThread extends Thread {
		public void run(){
			audioRecorder.startRecording();
			while (isRecording){
				try {
					// Short or error reads are dropped. The same audioData array is passed on each
					// call, and the next read overwrites it.
					int length = audioRecorder.read(audioData, 0, audioLength);
					if (length == audioLength){
						audioCallback.AudioRecorder(audioData, length, (int)audioUser);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
