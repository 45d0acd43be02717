package com.example.playvideodemo.data;

/**
 * Told by SCDevice of picture updates and of login, stream and search results.
 */
public interface DataObserver {
    void viewUpdate(int handle, int channel);

    void ViewInfoUpdate(int msgType, int msgResult, int msgId, int dvrId, int other);
}
