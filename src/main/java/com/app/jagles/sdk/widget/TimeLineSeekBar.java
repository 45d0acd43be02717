package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** The seek bar of the playback time line popup. */
public class TimeLineSeekBar extends SeekBar {
    public TimeLineSeekBar(Context context) { super(context); }

    public TimeLineSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setListener(SeekBarListener listener) { setOnSeekBarChangeListener(listener); }

    public interface SeekBarListener extends OnSeekBarChangeListener {
    }
}
