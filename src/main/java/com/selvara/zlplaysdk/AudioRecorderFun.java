/*
 * Receives each full PCM frame from AudioRecorder; the array is reused between calls.
 */
package com.selvara.zlplaysdk;

public interface AudioRecorderFun {
    void AudioRecorder(byte[] audioData, int length, int user);
}
