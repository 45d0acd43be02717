package com.selvara.zlnetsdk;

/// 设备连接通道号对应表
public class ZLNET_NVR_CHANNEL {
		public int nLocalChn; 	///< 4、本机的视频通道号
		/**
		 * 32700 marks a blocked channel and must not be used as a real channel index.
		 */
		public int nMixChn; 		///< 本机的虚拟视频通道号  32700 表示已经屏蔽的通道号码。
		public int nMixAlarmIn; 	///< 本机连接的报警输入通道号  1、对应本地的报警输入编号 2、 0：代表1号报警输入，1：代表2号报警输入，3：代表3号报警输入…… 3、8900为本地设备的报警输入标识
}
