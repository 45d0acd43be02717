package com.selvara.zlnetsdk;

/// 按时间回放参数
public class ZLNET_PLAY_BY_TIME_PARAM {
	/**
	 * The media flags are single bits, so they combine with OR: YUV420 plus PCM is 0x0004 | 0x0008
	 * = 0x000C.
	 */
	public static final int ZLNET_MEDIA_NORMAL   = 0x0001;
	public static final int ZLNET_MEDIA_VIDEO_ORIGINAL      	     = 0x0002;  	// 视频原始数据 MP4
	public static final int ZLNET_MEDIA_VIDEO_YUV420    = 0x0004;  // YUV420
	public static final int ZLNET_MEDIA_AUDIO_PCM       = 0x0008;  // PCM数据
	public static final int ZLNET_MEDIA_AUDIO_ORIGINAL    = 0x0010;  //音频数据
	
	 public int nChannel;               /// < 通道号
     public ZLNET_TIME tmStart;  ///< 开始时间 使用文件的搜索接口，否则无效
     public ZLNET_TIME tmEnd;    ///< 结束时间
     public int		nStreamType;	///< 0-主码流，1-辅码流(了解子码流). 2: 为第2或者第三码流
     public int		 nMediaFlag;	///< 若为0 - 默认(设备慎重确定，兼容其他方式的码流)
}
