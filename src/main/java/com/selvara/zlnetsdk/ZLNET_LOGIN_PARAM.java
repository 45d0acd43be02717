/*
 * Login request holding the target address, the credentials and a connection mode taken from the
 * ZLNET_LOGINMODE_* codes. When bAsync is set, the result is meant to arrive through fcallback
 * together with userdata.
 */
package com.selvara.zlnetsdk;

/*
 * 登陆参数
 * */
public class ZLNET_LOGIN_PARAM  {
	/**
	 * Codes 0–3 are TCP variants, 10–11 are reverse connections and 12–14 are further single or
	 * NAT modes. No code lies between 3 and 10.
	 */
	public static final int ZLNET_LOGINMODE_TCP 			=	0;	/* TCP方式登陆*/
	public static final int ZLNET_LOGINMODE_TCP_MULTICAST 	=	1;	/* TCP方式登陆,登陆服务器成功后进行组播地址请求.*/
	public static final int ZLNET_LOGINMODE_TCP_UDP 	=	2;	/* TCP方式登陆,登陆服务器成功后,取而代之的是用UDP方式登陆,此时参数的nPort向nPort+1.*/
	public static final int ZLNET_LOGINMODE_TCP_SINGLE		=	3;	/* 单独的TCP方式登陆,用于快速搜索后直接登陆的方式 */
	public static final int ZLNET_LOGINMODE_REVERSE      =  10;   /* 反向连接方式登陆*/	
	public static final int ZLNET_LOGINMODE_REVERSE_SINGLE = 11; /* 单独的反向连接,用于快速搜索后直接登陆的方式*/
	/**VVNAT方式连接*/
	public static final int ZLNET_LOGINMODE_VVNAT        =  12;
	public static final int ZLNET_LOGINMODE_VVNAT_SINGLE = 13;
	public static final int ZLNET_LOGINMODE_UDX_SINGLE   =  14;
	
	public String szIP;          //IP地址
	public int nPort;            //端口
	public String szUser;        //用户名
	public String szPass;        //密码
	public int nLoginMode;       //登陆模式 见 ZLNET_LOGINMODE_*
	public int nSpecialProtocol; //nSpecialProtocol:为物联网修改的特殊协议
	//nSpecialProtocol[31],为NBSP协议修改，是否传输crc校验码，这里必须是异步，否则本地的crc无法算。
	public boolean bAsync;        //是否是异步登陆
	public ZLLoginCallBack fcallback; //异步登陆回调地址
	public int userdata;              //用户数据
}
