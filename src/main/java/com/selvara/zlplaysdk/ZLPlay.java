/*
 * Static entry point for playback. Audio capture runs in Java on one shared AudioRecorder, and
 * everything else is a native zlplaysdk function keyed by a play port number.
 * ZLPLAY_OpenAudioRecordEx creates that recorder on first use and starts it.
 * ZLPLAY_CloseAudioRecordEx stops it, and after that it can be opened again.
 */
package com.selvara.zlplaysdk;

import android.view.Surface;

public class ZLPlay {
public static AudioRecorder audioRecorder;
/**
 * Only one capture can run at a time, so a second open returns false. The channel count is fixed
 * at 1 and bits and frequency are narrowed to int, so 16 bits at 8000 Hz gives 640-byte frames.
 */
public static  boolean ZLPLAY_OpenAudioRecordEx(AudioRecorderFun audioRecorderFun,long nAudioDataBits,long nAudioDataFreq,long nDataFormat,long UnkonwInt,long lUser)
{
	
	if (audioRecorder == null)
	{
		audioRecorder = new AudioRecorder(); 
	}
	if(audioRecorder != null)
	{
		if (audioRecorder.IsRecording())
		{
			return false;
		}
		return audioRecorder.StartRecord(audioRecorderFun, 1, (int)nAudioDataBits, (int)nAudioDataFreq, lUser);
	}
	return false;
}
public static boolean ZLPLAY_CloseAudioRecordEx()	
{
	if(audioRecorder == null)
		return false;
	audioRecorder.StopRecord();
	return true;
}
public static native boolean ZLPLAY_SetDisplayBuf(long nPlayPort, long nNum);
public static native boolean ZLPLAY_SetStreamOpenMode(long nPlayPort, long nMode);
public static native boolean ZLPLAY_OpenSteam(long nPlayPort, long nHeader, long nLength);
public static native boolean ZLPLAY_CloseStream(long nPlayPort);
public static native boolean ZLPLAY_InputData(long nPlayPort, byte[] byData, long nLength);
public static native boolean ZLPLAY_Play(long nPlayPort, Surface hSurface);
public static native boolean ZLPLAY_Stop(long nPlayPort);
public static native boolean ZLPLAY_Pause(long nPlayPort, long nPause);
public static native boolean ZLPLAY_SetAudioCallBack(long nPlayPort, AudioCBFun pAudiocb, long dwUser);
public static native boolean ZLPLAY_SetDisplayCallBack(long nPlayPort, DisplayCBFun pDisplayScb, long dwUser);
public static native boolean ZLPLAY_CatchPic(long nPlayPort,String sFilename, long nStream);
public static native boolean ZLPLAY_ReleasePort(long nPlayPort);
public static native boolean ZLPLAY_PlaySoundShare(long nPlayPort);
public static native boolean ZLPLAY_StopSoundShare(long nPlayPort);
public static native boolean ZLPLAY_AdjustFluency(long nPlayPort, long nLevel);
public static native boolean ZLPLAY_SetDisplayRegion(long nPlayPort, int nRegionNum, Rect SrcRect, Surface hDestSurface, boolean bEnable);
public static native boolean ZLPLAY_SurfaceChange(long nPlayPort, Surface hDestSurface);
public static native long ZLPLAY_GetFreePort();
public static native boolean ZLPLAY_ConvertYUVToJpeg(byte[] pInYUV,long nInLength,long nType,int nWidth,int nHeight,ConvertToJpeg stJpeg);

static {
    	// Unlike in ZLNetSDKJni, a load failure here is not caught, so it propagates out of class
    	// initialization and the first use of ZLPlay throws.
    	System.loadLibrary("zlplaysdk");
	}
}
