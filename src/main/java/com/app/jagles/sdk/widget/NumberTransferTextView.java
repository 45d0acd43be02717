package com.app.jagles.sdk.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows a whole number; setNumberWithAnim counts up (or down) to the new value. */
public class NumberTransferTextView extends TextView {
    private int mNumber;
    private ValueAnimator mAnimator;

    public NumberTransferTextView(Context context) { super(context); }

    public NumberTransferTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** The value last set, the end value while counting. */
    public int getNumber() { return mNumber; }

    public void setNumber(int number) {
        if (mAnimator != null) mAnimator.cancel();
        mNumber = number;
        setText(String.valueOf(number));
    }

    public void setNumberWithAnim(int number) {
        if (mAnimator != null) mAnimator.cancel();
        int from = mNumber;
        mNumber = number;
        mAnimator = ValueAnimator.ofInt(from, number);
        mAnimator.setDuration(500);
        mAnimator.addUpdateListener(a -> setText(String.valueOf(a.getAnimatedValue())));
        mAnimator.start();
    }
}
