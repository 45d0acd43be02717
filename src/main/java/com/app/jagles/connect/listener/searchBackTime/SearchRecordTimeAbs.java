package com.app.jagles.connect.listener.searchBackTime;

/**
 * Told of every recording found: times in seconds, recType 1 regular, 2 motion, others alarm; end is 1 on the last one.
 */
public abstract class SearchRecordTimeAbs {
    public abstract void onSearchRecordTimeCallBack(int startTime, int endTime, int recType, int index, int end);
}
