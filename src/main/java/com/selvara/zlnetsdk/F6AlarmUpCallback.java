package com.selvara.zlnetsdk;

// F6报警上报回调函数
public interface F6AlarmUpCallback {
	/**
	 * 数据精灵球台上报F6报警
	 * @param lLoginID   设备句柄
	 * @param pSer       报警信息
	 * @param userdata   用户自定义数据
	 */
	public int onF6AlarmUp(int lLoginID,ZLNET_NEWF6_ALARM pSer,int userdata);
}
