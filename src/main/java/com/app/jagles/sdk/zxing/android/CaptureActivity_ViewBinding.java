package com.app.jagles.sdk.zxing.android;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

/** Binding of CaptureActivity, which binds no views of its own; the bindings of its screens extend it. */
public class CaptureActivity_ViewBinding implements Unbinder {
    private CaptureActivity target;

    public CaptureActivity_ViewBinding(CaptureActivity target, View source) {
        this.target = target;
    }

    @Override
    @CallSuper
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
