/*
 * Binds the zlnetsdk native library to Java through one shared instance whose methods are all
 * native, so every call goes straight into native code. Methods that open something (login, live
 * play, playback, talk) return an int handle, and the matching stop, logout and setting calls take
 * it back: the ZLNET_Login result is the loginHandle for ZLNET_RealPlayEx, whose result goes to
 * ZLNET_StopRealPlayEx. Any result beyond the return value comes back only through fields or
 * elements of objects and arrays the caller passes in.
 */
package com.selvara.zlnetsdk;

public class ZLNetSDKJni {
	/**
	 * The talk, alarm-listen and config-authority mode constants take the values 0 to 4, one each.
	 */
	public static final int ZLNET_ALARM_LISTEN_MODE = 3;
	public static final int ZLNET_CONFIG_AUTHORITY_MODE = 4;
	/**
	 * A suffix in a Realplay or Multiplay name is not its value: ZLNET_RType_Multiplay_0 is 13 and
	 * ZLNET_RType_Multiplay_16 is 10, so use the names and don't derive codes from suffixes.
	 * Realplay holds 0 and 2 to 5, Multiplay holds 1 and 6 to 14, with no value repeated.
	 */
	public static final int ZLNET_RType_Multiplay = 1;
	public static final int ZLNET_RType_Multiplay_0 = 13;
	public static final int ZLNET_RType_Multiplay_1 = 6;
	public static final int ZLNET_RType_Multiplay_12 = 12;
	public static final int ZLNET_RType_Multiplay_16 = 10;
	public static final int ZLNET_RType_Multiplay_32 = 14;
	public static final int ZLNET_RType_Multiplay_4 = 7;
	public static final int ZLNET_RType_Multiplay_6 = 11;
	public static final int ZLNET_RType_Multiplay_8 = 8;
	public static final int ZLNET_RType_Multiplay_9 = 9;
	public static final int ZLNET_RType_Realplay = 0;
	public static final int ZLNET_RType_Realplay_0 = 2;
	public static final int ZLNET_RType_Realplay_1 = 3;
	public static final int ZLNET_RType_Realplay_2 = 4;
	public static final int ZLNET_RType_Realplay_3 = 5;
	public static final int ZLNET_TALK_CLIENT_MODE = 0;
	public static final int ZLNET_TALK_ENCODE_TYPE = 2;
	public static final int ZLNET_TALK_SERVER_MODE = 1;
	/**
	 * Created during class initialization, ahead of the static block. The constructor does no
	 * native work, so instance() never returns null, even if loading the library failed.
	 */
	private static final ZLNetSDKJni _sjni = new ZLNetSDKJni();
	static {
		try {
			// A load failure is only printed, so class initialization still succeeds and the error
			// shows up as UnsatisfiedLinkError at the first native call.
			System.loadLibrary("zlnetsdk");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("loadLibrary(API),"+e.getMessage());
		}
	}
	public static ZLNetSDKJni instance() {
		return _sjni;
	}
	
	/**
	 * Private so that instance() is the only way to get the object.
	 */
	private ZLNetSDKJni() {
	}
	
	public native boolean ZLNET_Init(ZLDisConnect zldisconnect, int user, String config, int func);
	public native int ZLNET_Login(ZLNET_LOGIN_PARAM zlnet_login_param, int option, ZLNET_DEVICEINFO zlnet_deviceinfo);
	public native boolean ZLNET_Logout(int loginHandle);
	public native int ZLNET_RealPlayEx(int loginHandle, int channel, int func);
	public native boolean ZLNET_StopRealPlayEx(int realPlayHandle);
	public native boolean ZLNET_SetRealDataCallBack(int realPlayHandle, ZLRealDataCallBack zlrealdatacallback, int dwUser);
	public native long ZLNET_GetLastError();
	public native void ZLNET_Cleanup();
	public native int ZLNET_PlayBackByTime(int loginHandle, ZLNET_PLAY_BY_TIME_PARAM zlnet_play_by_time_param, ZLRecordDataCallBack zlrecorddatacallback, int func);
	public native int ZLNET_PlayBackByRecordFile(int loginHandle, ZLNET_RECORDFILE_INFO zlnet_recordfile_info, ZLRecordDataCallBack zlrecorddatacallback, int func);
	public native boolean ZLNET_StopPlayBack(int playHandle);
	public native boolean ZLNET_PausePlayBack(int playHandle, boolean pause);
	/**
	 * A Java array cannot be resized, so the length of the caller's array caps how many record
	 * files this call can fill in.
	 */
	public native int ZLNET_QueryRecordFileEx(int loginHandle, ZLNET_QUERYRECORD_PARAM  zlnet_queryrecord_param, ZLNET_RECORDFILE_INFO as_recordfile_info[]);
	public native boolean ZLNET_QueryRecordTime(int loginHandle, int channel, int func, ZLNET_TIME startTime, ZLNET_TIME endTime, String reserved);
	public native boolean ZLNET_SetDeviceMode(int loginHandle, int mode, ZLNET_DEV_TALKDECODE_INFO zlnet_dev_talkdecode_info);
	public native int ZLNET_StartTalkV3(int loginHandle, int channel, ZLAudioDataCallBack zlaudiodatacallback, int func);
	public native boolean ZLNET_StopTalkEx(int talkHandle);
	public native int ZLNET_TalkSendData(int talkHandle, byte data[], int func);
	public native long ZLNET_GetSDKVersion();
	public native boolean ZLNET_SnapPicture(int loginHandle, ZLNET_SNAP_PARAMS zlnet_snap_params);
	public native void ZLNET_SetSnapRevCallBack(ZLSnapRevCallBack zlsnaprevcallback, int dwUser);
	public native boolean ZLNET_CapturePicture(int realPlayHandle, String fileName);
	public native void ZLNET_SetAutoReconnect(ZLHaveReConnect zlhavereconnect, int dwUser);
	public native void ZLNET_SetNetworkParam(ZLNET_PARAM zlnet_param);
	public native boolean ZLNET_F6_SetAlarmUpCallback(int loginHandle, F6AlarmUpCallback f6AlarmUpCallback, int func);
	public native boolean ZLNET_F6_SetAlarmPictureCallback(int loginHandle,F6AlarmPictureCallback f6AlarmPictureCallback, int func);
	public native boolean ZLNET_F6_SetAlarmVideoCallback(int loginHandle, F6AlarmVideoCallback f6AlarmVideoCallback, int func);
	public native boolean ZLNET_F6_ListenAlarm(int loginHandle, ZLNET_ALARM_SUBSCRIBE zlnet_alarm_subscribe);
	public native boolean ZLNET_F6_StopListenAlarm(int loginHandle);
	public native void ZLNET_SetSubconnCallBack(ZLSubDisConnect zlsubdisconnect, int dwUser);
	/**
	 * As with record queries, the caller's array length bounds how many names can be written.
	 */
	public native int ZLNET_QueryChannelNameEx(int loginHandle, String channelNames[]);
	public native boolean ZLNET_QueryBaseAlarmState(int loginHandle, ZLNET_CLIENT_STATE zlnet_client_state);
	public native int ZLNET_NVR_GetNetChannelInfo(int loginHandle, ZLNET_NVR_CHANNEL_INFO_EX zlnet_nvr_channel_info_ex);
	public native int ZLNET_NVR_GetChannelInfo(int loginHandle, ZLNET_NVR_CHANNEL zlnet_nvr_channel);
	public native boolean ZLNET_SetVolume(int handle, int func);
	public native boolean ZLNET_SeekPlayBack(int playHandle, int offset, int func);
	/**
	 * Java passes the ZLNET_TIME references by value, so any reported times can only arrive as
	 * field writes into these three objects.
	 */
	public native boolean ZLNET_GetPlayBackOsdTime(int playHandle, ZLNET_TIME osdTime, ZLNET_TIME startTime, ZLNET_TIME endTime);
	public native boolean ZLNET_CloseSound();
	public native boolean ZLNET_OpenSound(int realPlayHandle);
	public native boolean ZLNET_SetUdxServer(String host, int port, int func);
	public native void ZLNET_SetHeartBeatCallBack(ZLIDVRHeartBeat zlidvrheartbeat, int dwUser);
	/**
	 * Both buffers are allocated by the caller, and their lengths are passed separately rather
	 * than taken from the arrays.
	 */
	public native int ZLNET_AudioFormatZL(byte[] inBuff, int inLength, byte[] outBuff, int outLength, ZLNET_AUDIO_FORMAT audioFmt);
}
