/*
 * NVR channel configuration reply: structure size, channel count, error code, two reserved ints
 * and one channel config.
 */
package com.selvara.zlnetsdk;

	///NVR连接通道配置信息
	public class ZLNET_NVR_CHANNEL_INFO_EX {
		 public int nSize; ///< 、结构体大小
		 public int nChannelNum; ///<  通道数
		 public int nError;		///< 错误码
		 public int Reserved1;
		 public int Reserved2;
		 public ZLNET_NVR_CONFIG_NET_CHN configNetChN; ///< 4、配置信息
	}
