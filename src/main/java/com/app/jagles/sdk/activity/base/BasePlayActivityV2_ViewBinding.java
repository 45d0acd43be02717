package com.app.jagles.sdk.activity.base;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

/** Binding of BasePlayActivityV2, which binds no views of its own; the bindings of its screens extend it. */
public class BasePlayActivityV2_ViewBinding implements Unbinder {
    private BasePlayActivityV2 target;

    public BasePlayActivityV2_ViewBinding(BasePlayActivityV2 target, View source) {
        this.target = target;
    }

    @Override
    @CallSuper
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
