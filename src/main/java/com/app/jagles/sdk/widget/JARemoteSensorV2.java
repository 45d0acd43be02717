package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The round PTZ pad of the second display screen. */
public class JARemoteSensorV2 extends View {
    public JARemoteSensorV2(Context context) { super(context); }

    public JARemoteSensorV2(Context context, AttributeSet attrs) { super(context, attrs); }
}
