/*
 * Numeric codes for each kind of device status, followed by a reply holder. The holder has an int
 * dataType and result slots for just two kinds, general status and hard-disk status.
 */
package com.selvara.zlnetsdk;

/*
 * 获取的状态信息
 * */
public class ZLNET_DEVSTATUS {
	/**
	 * These codes are sequential integers, not bit masks. For example, 0x0003 equals 0x0001 |
	 * 0x0002, so OR-ing two codes gives a third, unrelated code rather than a combination.
	 */
	public static final int ZLNET_DEVSTATE_COMM_ALARM     =  0x0001; //通用状态。
	public static final int ZLNET_DEVSTATE_SHELTER_ALARM  =  0x0002; //通用状态。
	public static final int ZLNET_DEVSTATE_RECORDING	=	0x0003;	//通道录像状态.
	public static final int ZLNET_DEVSTATE_DISK           =  0x0004; //磁盘状态。
	public static final int ZLNET_DEVSTATE_RESOURCE		=	0x0005; /* 资源状态（状态：使用率），CPU使用率，内存使用率 */
	public static final int ZLNET_DEVSTATE_BITRATE		=	0x0006; /* 通道码流 */
	public static final int ZLNET_DEVSTATE_CONN           =  0x0007; //网络连接状态
	public static final int ZLNET_DEVSTATE_PROTOCAL_VER             =  0x0008; //协议版本
	public static final int ZLNET_DEVSTATE_TALK_ECTYPE   =  0x0009; //客户端音频信息
	/**
	 * The hex numbering continues with no gaps: 0x000A is 10 and 0x0010 is 16.
	 */
	public static final int ZLNET_DEVSTATE_SD_CARD        =  0x000A; //获取SD卡信息
	public static final int ZLNET_DEVSTATE_BURNING_DEV   =  0x000B; //获取刻录信息
	public static final int ZLNET_DEVSTATE_BURNING_PROGRESS = 0x000C; //获取刻录进度
	public static final int ZLNET_DEVSTATE_PLATFORM       =  0x000D; //获取平台信息
	public static final int ZLNET_DEVSTATE_CAMERA         =  0x000E; //获取摄像头信息
	public static final int ZLNET_DEVSTATE_SOFTWARE       =  0x000F; //版本信息
	public static final int ZLNET_DEVSTATE_LANGUAGE       =  0x0010; //语言信息
	public static final int ZLNET_DEVSTATE_DSP            =  0x0011; //DSP能力描述集
	public static final int ZLNET_DEVSTATE_OEM        	 =  0x0012; //OEM信息
	public static final int ZLNET_DEVSTATE_NET            =  0x0013; //网络信息
	public static final int ZLNET_DEVSTATE_TYPE            =  0x0014; //设备类型信息
	public static final int ZLNET_DEVSTATE_SNAP            =  0x0015; //抓图信息
	public static final int ZLNET_DEVSTATE_RECORD_TIME  =  0x0016; //录像时间信息
	public static final int ZLNET_DEVSTATE_NET_RSSI     =  0x0017; //无线网络信号信息
	public static final int ZLNET_DEVSTATE_BURNING_ATTACH   =  0x0018; //刻录到附属设备信息
	public static final int ZLNET_DEVSTATE_BACKUP_DEV       =  0x0019; //备份设备信息
	public static final int ZLNET_DEVSTATE_BACKUP_DEV_INFO  =  0x001A; //备份设备进度
	public static final int ZLNET_DEVSTATE_BACKUP_FEEDBACK  =  0x001B; //备份反馈信息
	public static final int ZLNET_DEVSTATE_ATM_QUERY_TRADE  =  0x001C; //查询ATM交易信息
	public static final int ZLNET_DEVSTATE_SIP				= 0x001D; //SIP注册状态
	public static final int ZLNET_DEVSTATE_HARDWARE_ID		= 0x001E; //设备硬件id
	 public static final int ZLNET_DEVSTATE_PRODUCT_TYPE   = 0x001F; //获取产品类型
	 public static final int ZLNET_DEVSTATE_SERIAL         =  0x0020; //获取设备序列号
	 public static final int ZLNET_DEVSTATE_UUID           =  0x0021; //获取设备UUID
	 /**
	  * 0x0022 (34) is the highest code, so every value from 1 to 34 is already taken. A new kind
	  * must use a value outside that range.
	  */
	 public static final int ZLNET_DEVSTATE_UUID_CLOUD     =  0x0022; //获取UUID_Cloud
	 /*---------------------
	  *状态信息获取
	  */
	 public int dataType;
	 /**
	  * Either slot may be null; nothing in this class fills one slot or the other based on
	  * dataType.
	  */
	 public ZLNET_CLIENT_STATE GeneralStatus;
	 public ZLNET_HARDDISK_STATE HarddiskStatus;
}
