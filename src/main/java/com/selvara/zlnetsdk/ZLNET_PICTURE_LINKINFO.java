package com.selvara.zlnetsdk;

/// 上报报警时候上报图片的参数
class ZLNET_PICTURE_LINKINFO {
	  public static final int ZLNET_MAX_URL_LEN    =      128;              ///< maximum url string length
	  public int nChannel;                       ///< 通道号
	  /**
	   * Example: 0 is a single picture, while a group of three uses 1, 2 and 3.
	   */
	  public int nSequence;                    ///< 序列号, 0 为单张图片数据，1-n 表示一组图片数据
	  public int nCutOut;                      ///< 是否有补发的图片数据
	  public int nType;                        ///< 图片类型， 0: 抓图 1: 巡检抓图 2: 定时抓图 3: 外部请求抓图 6: 红外抓图
	  public int nSnapTime;                    ///< 抓图的时间, Ticket
	  public char[] szDownloadKey;                  ///< 下载所需要的Key值
	  /**
	   * stRect starts null; the ZLNET_RECT constructor zeroes all four edges.
	   */
	  public ZLNET_RECT stRect;                         ///< 人脸矩形坐标
}
