package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Round progress of the device setup. */
public class CircleProgressBar extends View {
    public CircleProgressBar(Context context) { super(context); }

    public CircleProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
}
