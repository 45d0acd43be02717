package com.selvara.zlnetsdk;

/**
 *  设备的通用状态
 */
public class ZLNET_CLIENT_STATE {
	public int channelcount;
	public int alarminputcount;
	/**
	 * These are stored as Strings; the bracketed sizes are not enforced here.
	 */
	public String videolost; //[ZLNET_MAX_CHANNUM];
	public String motiondection; //[ZLNET_MAX_CHANNUM]; 
	public String alarm; //[ZLNET_ALARM_NUM + ZLNET_EXALARM_NUM]; //报警
}
