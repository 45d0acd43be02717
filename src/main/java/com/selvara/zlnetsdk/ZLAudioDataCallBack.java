/*
 * Callback that receives audio buffers for a talk handle, with buffer size, encoding type and user
 * value.
 */
package com.selvara.zlnetsdk;

public interface ZLAudioDataCallBack {
	public void onAudioData(int lTalkHandle, byte[] pDataBuf, int dwBufSize,int nEncodeType,int dwUser);
}
