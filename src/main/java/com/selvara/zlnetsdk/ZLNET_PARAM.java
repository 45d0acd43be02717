package com.selvara.zlnetsdk;

/**
 * 第一次初始化参数
 */
public class ZLNET_PARAM {
	public int nWaittime; // 该项弃用
	public int nConnectTime; // 回传命令连接时间
	public int nConnectTryNum;// 尝试次数（连接）
	public int nSubConnectSpaceTime; // 建立子连接超时
	public int nGetDevInfoTime; // 异步连接 获取设备信息
	public int nConnectBufSize; // 连接的接收缓存
	public int nGetConnInfoTime;// 异步连接 获取子连接信息
	/**
	 * byNetType and byPlaybackBufSize are boxed Byte, so they start null rather than 0 and hold
	 * only -128 to 127.
	 */
	public Byte byNetType; // 一般为0表示断线，为1表示正常连接
	public int nPicBufSize; // 图片接收缓存空间
	public int nsubDisconnetTime; // 子连接超过多长时间没有数据判为断线
	public int nSearchRecordTime; // 查询录像超时
	public Byte byPlaybackBufSize; // 回放接收缓存
}
