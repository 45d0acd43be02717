package com.selvara.zlnetsdk;

public class ZLNET_NEWF6_ALARM_PICTURE {
	public int nChannel;
	public int nType; //0: 抓图 1: 巡检抓图 2: 定时抓图 3: 外部请求抓图  6: 红外抓图
	public int nSequence; //上报图片的序列号，需要和视频信息编号配合
	/**
	 * pBuf is a boxed Byte[], unlike the byte[] passed to onF6AlarmPicture, so each element starts
	 * null.
	 */
	public Byte[] pBuf; // !< 图片缓存。实时流和历史流都可以返回
	public String szIndex; // < 此机器的绝对ID，格式定义同ZLNet_P2P_DEVICE_ID_EX	
	public boolean bRealtime;
	public boolean bFinished;
	public int nSnapTime;
}
