package com.selvara.zlnetsdk;

///NVR连接配置信息
public class ZLNET_NVR_CONFIG_NET_CHN{
	
	/**
	 * Protocol codes are 0 to 18 plus 63; 14 and 19 to 62 are unassigned, and every code stays
	 * below NVR_PROTOCOL_TYPE_MAX, 64.
	 */
	public static final int NVR_PROTOCOL_TYPE_ZL    = 0;   ///< ZL私有协议
	public static final int NVR_PROTOCOL_TYPE_DH    = 1;               ///< 大华私有协议
	public static final int NVR_PROTOCOL_TYPE_HH    = 2;               ///< 汇视通私有协议
	public static final int NVR_PROTOCOL_TYPE_ONVIF = 3;               ///< ONVIF私有协议
	public static final int NVR_PROTOCOL_TYPE_RTSP  = 4;               ///< RTSP协议 
	public static final int NVR_PROTOCOL_TYPE_TST   = 5;               ///< TST私有协议
	public static final int NVR_PROTOCOL_TYPE_LAS = 6;               ///< LAS私有协议	
	public static final int NVR_PROTOCOL_TYPE_XM   = 7;               ///< 新华私有协议 
	public static final int NVR_PROTOCOL_TYPE_P2P = 8;               ///< P2P私有协议	
	public static final int NVR_PROTOCOL_TYPE_XINHAI = 9;               //新海
	public static final int NVR_PROTOCOL_TYPE_SAMSUNG = 10;               ///< 三星私有协议	
	public static final int NVR_PROTOCOL_TYPE_PANASONIC = 11;               ///< 松下私有协议
	public static final int NVR_PROTOCOL_TYPE_XILIAN = 12;               ///< 锡联私有协议
	public static final int NVR_PROTOCOL_TYPE_BSM = 13;					/// < BSM私有协议
	public static final int NVR_PROTOCOL_TYPE_PRIVATE = 15;           ///< 国企私有协议
	public static final int NVR_PROTOCOL_TYPE_APDA = 16;               ///< 云北享
	public static final int NVR_PROTOCOL_TYPE_SONY = 17;               ///< 索尼
	public static final int NVR_PROTOCOL_TYPE_XTRON = 18;               ///< 理德数码
	public static final int NVR_PROTOCOL_TYPE_PRIVATE_SEARCH = 63;   	///< 类似LAS的协议
	public static final int NVR_PROTOCOL_TYPE_MAX = 64;               ///< 协议类型最大值 
	 
	 public boolean bEnable;
     /**
      * Channels are zero-based: NVR channel 1 is 0 and channel 5 is 4.
      */
     public int channel;		///< 1、使用NVR的通道号  1号通道 0  2号通道 1以此类推
     /**
      * ip may hold a domain name or IPv6 text, not only an IPv4 address.
      */
     public String ip; 		///< 2、资源IP地址,保留为域名或超过16个字符的IPV6保留
     public String UserName; 	///< 3、用户名
     public String Password; 	///< 4、登陆密码
     /**
      * protocol takes one of the NVR_PROTOCOL_TYPE_* codes above.
      */
     public int protocol;		///< 5、协议类型 same nvr
     public int Port; 		///< 6、对方监听端口
     public boolean bTimeEnable;	///< 如果当前通道的时间为有效时间，以使能标志为有效，时间使能:0x0：无效 ，0x1 :有效      bit0:  开始时间    bit1:结束时间
	 public int nNvrResolution;	///< 对应NVR的分辨率
}
