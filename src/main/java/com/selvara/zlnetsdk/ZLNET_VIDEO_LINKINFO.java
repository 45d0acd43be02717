/*
 * Package-private video link info: a channel number and the key needed to download the clip.
 */
package com.selvara.zlnetsdk;

/// 上报视频时候携带的格式
class ZLNET_VIDEO_LINKINFO {
	public int nChannel;                                      ///< 通道号
	public String szDownloadKey; 								///< 下载所需要的Key值
}
