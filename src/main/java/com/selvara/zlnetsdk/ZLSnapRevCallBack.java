/*
 * Callback set with ZLNET_SetSnapRevCallBack that receives each snapshot buffer with its size and
 * serial number.
 */
package com.selvara.zlnetsdk;

public interface ZLSnapRevCallBack {
    void onSnapRev(int deviceHandle, byte[] buffer, int bufSize, int serialNum, int dwUser);
}
