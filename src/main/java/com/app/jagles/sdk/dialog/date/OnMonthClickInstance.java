package com.app.jagles.sdk.dialog.date;

/** Holds the one listener told of the day picked in any month page. */
public class OnMonthClickInstance {
    private static final OnMonthClickInstance sInstance = new OnMonthClickInstance();
    private OnMonthClickListener mOnMonthClickListener;

    public static OnMonthClickInstance getInstance() { return sInstance; }

    public OnMonthClickListener getOnMonthClickListener() { return mOnMonthClickListener; }

    public void setOnMonthClickListener(OnMonthClickListener listener) { mOnMonthClickListener = listener; }

    public interface OnMonthClickListener {
        void onMonthClick(DateDayInfo dayInfo);
    }
}
