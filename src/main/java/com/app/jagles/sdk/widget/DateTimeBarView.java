package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The playback time bar of the display screens. */
public class DateTimeBarView extends View {
    public DateTimeBarView(Context context) { super(context); }

    public DateTimeBarView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** One recording on the bar, times in milliseconds. */
    public static class TimeBarInfo {
        private final long startTime;
        private final long endTime;

        public TimeBarInfo(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public long getStartTime() { return startTime; }
    }
}
