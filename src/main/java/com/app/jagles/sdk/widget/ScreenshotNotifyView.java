package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The thumbnail shown after a screenshot; a tap opens it. */
public class ScreenshotNotifyView extends FrameLayout {
    public ScreenshotNotifyView(Context context) { super(context); }

    public ScreenshotNotifyView(Context context, AttributeSet attrs) { super(context, attrs); }
}
