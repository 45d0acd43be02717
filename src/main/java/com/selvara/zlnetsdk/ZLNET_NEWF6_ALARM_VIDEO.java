/*
 * Metadata for an uploaded alarm video: channel, device index, recording start time, realtime flag
 * and data.
 */
package com.selvara.zlnetsdk;

public class ZLNET_NEWF6_ALARM_VIDEO {

	public int nChannel;
	public String szIndex; // 此机器的绝对ID，格式定义同ZLNet_P2P_DEVICE_ID_EX
	public ZLNET_TIME_EX timeStamp; // 视频开始录制时间。对文件的唯一描述
	public boolean bRealtime;
	public Byte[] pBuf;
	

}
