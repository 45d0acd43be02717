package com.app.jagles.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import androidx.recyclerview.widget.RecyclerView;

/** The SDK's lists: a plain RecyclerView. */
public class JARecyclerView extends RecyclerView {
    public JARecyclerView(Context context) { super(context); }

    public JARecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
}
