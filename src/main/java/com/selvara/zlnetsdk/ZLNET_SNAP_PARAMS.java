/*
 * Snapshot request settings: channel, mode, quality, image size, interval and command serial.
 */
package com.selvara.zlnetsdk;

/**
 * 快照请求参数
 * */
public class ZLNET_SNAP_PARAMS {
	public int Channel;
	public int mode;
	public int Quality;
	public int ImageSize;
	public int InterSnap;
	public int CmdSerial;
}
