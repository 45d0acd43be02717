package com.selvara.zlnetsdk;

/**
 * Callback for a picture reported with an F6 alarm; the int result goes back to the caller.
 */
public interface F6AlarmPictureCallback {
	/**
	 * 数据精灵球台上报上图片
	 * @param lLoginID  设备句柄
	 * @param pBuf      图片缓存
	 * @param pPicture  图片参数
	 * @param bufLen    缓存大小
	 */
	public int onF6AlarmPicture(int lLoginID,byte[] pBuf,ZLNET_NEWF6_ALARM_PICTURE pPicture,int bufLen);
}
