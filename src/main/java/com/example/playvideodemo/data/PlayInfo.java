package com.example.playvideodemo.data;

/**
 * Message types and results SCDevice reports through DataObserver.ViewInfoUpdate.
 */
public enum PlayInfo {
    NetMsgLoginSuccess(0), NetMsgLoginFail(1),
    NetMsgPreviewOpenStreamSuccess(0), NetMsgPreviewOpenStreamFail(1),
    NetMsgRecordPlayOpenStreamSuccess(0), NetMsgRecordPlayOpenStreamFail(1),
    NetMsgSearchMonthDone(4), NetMsgSearchDayDone(5);

    private final int value;

    PlayInfo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
