package com.selvara.zlnetsdk;

/*
 *  数据精灵球台上报的报警信息包括其他设备也可以
 * */
public class ZLNET_NEWF6_ALARM {
	public static final int ZLNET_IVS_MAX_NAME_LEN    = 32;
	public static final int ZLNET_IVS_MAX_OBJECT_NUM   = 32;
	public static final int ZLNET_IVS_MAX_LINE_NUM   = 32;
	public static final int ZLNET_MAX_CHANNUM	=	32;	/*通道最大数量*/
	/**
	 * This field is package-private, unlike the others, so code outside com.selvara.zlnetsdk
	 * cannot read or set it.
	 */
	int nEventVideoLatch; // 视频激励输出, 一次发送一个, 不能组合后发送
	public int nVideoNum;        // 关联录像个数
	public String szDownloadID; //录像下载id ASCII
	public String szIndex; //NUM IP 例如：01:00：00：00：00：01
	public int nAlarmType; //0室内报警 1室外报警  2 门磁报警 1报警 0复位  3红外对射报警，1报警，0复位  4动检报警，1报警，0复位。
	public String szMachineName; //数据精灵球台名称
	public String szMachineAddress; //数据精灵球台地址
	public String szMachineGroup; //数据精灵球台组信息
	public ZLNET_TIME_EX stAlarmTime;   //数据精灵球台相关报警时间
	public int nSnapCount;
	/*******************************/
	public int nAction;	/*< 安防系统状态 1: 报警状态, 2: 报警恢复状态, 3:报警订阅消息，只为记录日志。 用于分组上报*/
	public int nGroupID;	/**< 报警分组 ID */
	public String szNote;		/**< 报警主题 */
	public String szSource;	 /**< 来源名称 用于分组的主报警*/
	public ZLNET_TIME_EX stStartTime; 	/*防区报警剪录的开始时间*/
	/**
	 * Example: 0 or 1 means a single alarm, while 3 means a group of three.
	 */
	public int nEventNumber;	/*< 组报警的报警个数, 如果是小于2的话，就是个单独报警 */
	public String szTriggerCode;/**< 触发显示所有码信息 */
	public String szSubAlarmType; /**< 子报警源 如: AlarmIn1 或者AlarmIn1~AlarmIn3*/
	public int nIndexInGroup;	/*组内报警的序号 (0 组报警 1.One 2.Two 3.Three 4.Four ...)*/
	public int nCountInGroup;	/*< 需要合并成组的报警个数  */
	public int nChannelType;	/*< 报警通道类型 用于特殊报警通道的排列 */
	/*------------------------*/
	public int nChannel;
	/**
	 * stuDetectRegion starts null; once set, its nPointNum says how many points are used.
	 */
	public ZLNET_REGION stuDetectRegion;   /*< 检测区域 */
	public int nTracksNum;             /*< 轨迹条数，当为 0 时，下面 stuTracks 无意义 */
	public int nObjectsNum;             /*< 目标个数，当为 0 时，下面 stuIVSObjects 无意义 */
}
