/*
 * Talk audio decode settings: encoding type, bit depth, sample rate and compression rate.
 */
package com.selvara.zlnetsdk;

/*
 * 客户端音频信息
 * */
public class ZLNET_DEV_TALKDECODE_INFO {
	public int encodeType;  //编码类型:见src的网络音视频编码类型头文件
	public int nAudioBit;
	public int dwSampleRate;
	public int byCompressRate;
}
