package com.selvara.zlnetsdk;

/**
 * Callback for video reported with an F6 alarm; the int result goes back to the caller.
 */
public interface F6AlarmVideoCallback {
	/**
	 * 数据精灵球台上报上视频
	 * @param lLoginID 设备句柄
	 * @param pBuf     视频缓存
	 * @param pVideo   视频参数
	 * @param bufLen   缓存长度
	 */
	public int onF6AlarmVideo(int lLoginID,byte[] pBuf,ZLNET_NEWF6_ALARM_VIDEO pVideo,int bufLen);
}
