package com.selvara.zlnetsdk;

/**
 * 数据精灵球台报警订阅结构体
 */
public class ZLNET_ALARM_SUBSCRIBE {
	public static final int ZLNET_MAX_ALARMCAPS = 256;
	public static final int ZLNET_MAX_PICTYPE = 16;

	public boolean bByChannel; // 按报警通道分类，数组范围是报警输入通道 + 视频丢失报警通道 + 录像通道 + 网络分流通道
									// + 串口个数
	public boolean bByType; // 按报警类型分类，数组范围是报警事件类型个数
	public boolean bNeedVideo; // 全部订阅只有该成员变量起作用
	public int nChannel; // 报警通道个数
	public int nVideoStreamType; // 视频流类型
	/**
	 * These arrays start null, and callers must allocate them before filling in types.
	 */
	public int[] nTypes; // 报警事件类型
	public int[] nLinkType; // 报警关联类型 0:关联视频；1:关联图片
	public int[] nPicType; // 上传图片类型 0: 抓图 1: 巡检抓图 2: 定时抓图 3: 外部请求抓图  6: 红外抓图
}
