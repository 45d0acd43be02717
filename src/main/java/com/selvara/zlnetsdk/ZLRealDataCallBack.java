/*
 * Callback set with ZLNET_SetRealDataCallBack that receives live stream buffers for each play
 * handle.
 */
package com.selvara.zlnetsdk;

public interface ZLRealDataCallBack {
    void onRealData(int realPlayHandle, int dataType, byte[] buffer, int bufSize, int dwUser);
}
