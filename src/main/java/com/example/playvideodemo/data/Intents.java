/*
 * Int constants shared across the app: device types, message codes, process and action ids,
 * ability indices and a byte size. Groups reuse numbers, for example PROCESS 0 to 3 overlap
 * DEV_TYPE and ABILITY_TYPE values, so a code has meaning only within the group it is compared
 * against.
 */
package com.example.playvideodemo.data;

public class Intents {

	// protocol type
	public final static int DEV_TYPE_DVR = 0;
	public final static int DEV_TYPE_NVR = 1;
	public final static int DEV_TYPE_IPC1 = 2;
	public final static int DEV_TYPE_IPC2 = 3;
	public final static int DEV_TYPE_IPC3 = 4;

	// message
	public final static int NET_MSG_LOGIN_SUCCESS = 5;
	/**
	 * Message codes leave gaps, so they are not a range; compare them by exact value, not by order
	 * or arithmetic.
	 */
	public final static int NET_MSG_LOGIN_FAIL = 9;
	public final static int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS = 15;
	public final static int NET_MSG_PREVIEW_OPEN_STREAM_FAIL = 16;
	public final static int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS = 26;
	public final static int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL = 27;

	// login
	public static final int PROCESS_LOGIN_RESULT = 0;

	// live
	public static final int PROCESS_LIVE_RESULT = 1;

	// playback
	public static final int PROCESS_PLAYBACK_RESULT = 2;

	/**
	 * Continues the PROCESS sequence after 2, although it has no heading of its own.
	 */
	public static final int PROCESS_CHANNELS_STATUS = 3;

	// ability
	public final static int ABILITY_SIZE = 13;

	/**
	 * Indices run from 0 to ABILITY_SIZE - 1; adding an ability needs a new index and a larger
	 * ABILITY_SIZE.
	 */
	public final static int ABILITY_TYPE_MAINSTREAM = 0;
	public final static int ABILITY_TYPE_SUBSTREAM = 1;
	public final static int ABILITY_TYPE_SNAPSTREAM = 2;
	public final static int ABILITY_TYPE_OSD = 3;
	public final static int ABILITY_TYPE_COLOR = 4;
	public final static int ABILITY_TYPE_TIME = 5;
	public final static int ABILITY_TYPE_COVER = 6;
	public final static int ABILITY_TYPE_MOTIONSET = 7;
	public final static int ABILITY_TYPE_MOTIONAREA = 8;
	public final static int ABILITY_TYPE_IO = 9;
	public final static int ABILITY_TYPE_PTZ = 10;
	public final static int ABILITY_TYPE_IMAGE = 11;


	/**
	 * Last index, equal to ABILITY_SIZE - 1.
	 */
	public final static int ABILITY_TYPE_TIIPC = 12;

	// search days data
	public final static int ACTION_SEARCH_DEVICE_DAYS_IN_MONTH = 213;
	public final static int ACTION_SEARCH_CHANNEL_PLAYTIME_DONE = 214;

	//play sync
	public final static int ACTION_REFRESH_VIDEO_VIEW = 109;
	public final static int ACTION_STOP_PLAYRECORD = 110;
	/**
	 * 1110 differs from ACTION_STOP_PLAYRECORD's 110, so the two codes never collide.
	 */
	public final static int ACTION_GET_CHANNELS_STATUS = 1110;

	public final static int BYTES_SIZE = 32;

}
