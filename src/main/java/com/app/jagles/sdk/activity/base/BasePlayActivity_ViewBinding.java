package com.app.jagles.sdk.activity.base;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

/** Binding of BasePlayActivity, which binds no views of its own; the bindings of its screens extend it. */
public class BasePlayActivity_ViewBinding implements Unbinder {
    private BasePlayActivity target;

    public BasePlayActivity_ViewBinding(BasePlayActivity target, View source) {
        this.target = target;
    }

    @Override
    @CallSuper
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
