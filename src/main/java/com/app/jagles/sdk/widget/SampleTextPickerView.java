package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A wheel of texts of the time dialog. */
public class SampleTextPickerView extends View {
    public SampleTextPickerView(Context context) { super(context); }

    public SampleTextPickerView(Context context, AttributeSet attrs) { super(context, attrs); }
}
