/*
 * Callback registered through ZLPLAY_SetAudioCallBack that receives audio buffers with their
 * sample format.
 */
package com.selvara.zlplaysdk;

public interface AudioCBFun {
void AudioCB(int nPlayHandle,byte[] byAnalogAudioBuf,int nLength,int nBitspersample,int nSamplesec,int nReserved);

}
