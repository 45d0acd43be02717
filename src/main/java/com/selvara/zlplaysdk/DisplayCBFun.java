/*
 * Callback registered through ZLPLAY_SetDisplayCallBack that receives YUV frame buffers with their
 * dimensions.
 */
package com.selvara.zlplaysdk;

public interface DisplayCBFun {
public void DisplayCB(int nPlayHandle,byte[] yuvData,int nLength ,int nWidth, int nHeight, int nStamp, int nType, int nReserved);
}
