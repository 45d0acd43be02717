package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The round PTZ pad of the display screen. */
public class JARemoteSensor extends View {
    public JARemoteSensor(Context context) { super(context); }

    public JARemoteSensor(Context context, AttributeSet attrs) { super(context, attrs); }
}
