/*
 * Callback passed to both ZLNET playback calls, receiving playback data blocks and download
 * progress.
 */
package com.selvara.zlnetsdk;

public interface ZLRecordDataCallBack {
    int onRecordData(int recordPlayHandle, int dataType, byte[] buffer, int bufSize, int dwUser);
    void onDownLoadPos(int recordPlayHandle, int totalFileSize, int downLoadSize, int dwUser);
}
