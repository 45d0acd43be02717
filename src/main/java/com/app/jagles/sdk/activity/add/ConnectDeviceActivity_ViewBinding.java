/*
 * Binds ConnectDeviceActivity's title, progress and prompt views into its fields and forwards taps
 * on the third prompt to onPromptClicked. unbind() nulls those fields and detaches that listener,
 * and may run only once per instance. A second call throws.
 */
package com.app.jagles.sdk.activity.add;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.CircleProgressBar;

public class ConnectDeviceActivity_ViewBinding implements Unbinder {
    private ConnectDeviceActivity target;

    private View view7f0a0136;

    /**
     * Searches from the window's decor view, so the activity's layout must be in place before this
     * runs.
     */
    public ConnectDeviceActivity_ViewBinding(ConnectDeviceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ConnectDeviceActivity_ViewBinding(final ConnectDeviceActivity target, View source) {
        this.target = target;

        target.mCommonTitleTv = Utils.findRequiredViewAsType(source, R.id.common_title_tv, "field 'mCommonTitleTv'", TextView.class);
        // The progress bar is optional: if the layout has no progress_cp view, mProgressCp is left
        // null, so the activity's code must handle that case.
        target.mProgressCp = Utils.findOptionalViewAsType(source, R.id.progress_cp, "field 'mProgressCp'", CircleProgressBar.class);
        target.mPrompt1Tv = Utils.findRequiredViewAsType(source, R.id.prompt1_tv, "field 'mPrompt1Tv'", TextView.class);
        target.mPrompt2Tv = Utils.findRequiredViewAsType(source, R.id.prompt2_tv, "field 'mPrompt2Tv'", TextView.class);
        // Only mPrompt3Tv is clickable, so it is the one view kept for unbinding.
        View view = Utils.findRequiredView(source, R.id.prompt3_tv, "field 'mPrompt3Tv' and method 'onPromptClicked'");
        target.mPrompt3Tv = Utils.castView(view, R.id.prompt3_tv, "field 'mPrompt3Tv'", TextView.class);
        view7f0a0136 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPromptClicked();
            }
        });
    }

    @Override
    public void unbind() {
        ConnectDeviceActivity target = this.target;
        // A null target means unbind() already ran; clearing it here makes any later call fail
        // fast.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCommonTitleTv = null;
        target.mProgressCp = null;
        target.mPrompt1Tv = null;
        target.mPrompt2Tv = null;
        target.mPrompt3Tv = null;

        // Detaching the click listener lets the view drop its reference to the activity.
        view7f0a0136.setOnClickListener(null);
        view7f0a0136 = null;
    }
}
