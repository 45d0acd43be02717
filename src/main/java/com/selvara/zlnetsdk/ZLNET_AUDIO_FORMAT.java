/*
 * Describes an audio format with a codec tag, a channel count, a sample width in bits and a sample
 * rate.
 */
package com.selvara.zlnetsdk;

public class ZLNET_AUDIO_FORMAT {
	public int byFormatTag;    // ZLNET_AUDIO_FORMAT_PCM 1  ZLNET_AUDIO_FORMAT_G726 5
	public int nChannels;      //1/2  音频信道数
	public int wBitsPerSample; //8/16
	public int nSamplesPerSec; //声音的采样频率
}
