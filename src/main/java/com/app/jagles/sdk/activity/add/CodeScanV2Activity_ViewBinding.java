/*
 * Wires the views of CodeScanV2Activity's layout into the activity's fields and routes taps and
 * touches on three of those views to its handler methods. The parent binding runs first through
 * the super constructor, so the capture screen's own views are bound before these. unbind()
 * reverses the work in the opposite order: it nulls this class's fields, detaches its listeners,
 * then lets the parent clear its part. Each instance is meant to be unbound once; a second
 * unbind() throws.
 */
package com.app.jagles.sdk.activity.add;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.zxing.android.CaptureActivity_ViewBinding;

public class CodeScanV2Activity_ViewBinding extends CaptureActivity_ViewBinding {
    /**
     * Holds the bound activity until unbind(); it is set to null there, which is how a repeated
     * unbind() is detected.
     */
    private CodeScanV2Activity target;

    /**
     * Each view that received a listener is kept here so unbind() can detach that listener even
     * after the activity's fields have been nulled.
     */
    private View view7f0a0084;
    private View view7f0a0082;
    private View view7f0a00f6;

    /**
     * Uses the window's decor view as the search root, so the activity's content view must already
     * be set or the required lookups fail.
     */
    public CodeScanV2Activity_ViewBinding(CodeScanV2Activity target) {
        this(target, target.getWindow().getDecorView());
    }

    public CodeScanV2Activity_ViewBinding(final CodeScanV2Activity target, View source) {
        // The parent binds its own fields first; this class only adds the views specific to this
        // screen.
        super(target, source);

        this.target = target;

        target.mCommonTitleTv = Utils.findRequiredViewAsType(source, R.id.common_title_tv, "field 'mCommonTitleTv'", TextView.class);
        target.mCommonTitleRightTv = Utils.findRequiredViewAsType(source, R.id.common_title_right_tv, "field 'mCommonTitleRightTv'", TextView.class);
        target.mPromptTv = Utils.findRequiredViewAsType(source, R.id.prompt_tv, "field 'mPromptTv'", TextView.class);
        // One lookup serves the field, the click handler and the touch handler, so the same view
        // instance gets all three.
        View view = Utils.findRequiredView(source, R.id.album_ll, "field 'mAlbumLl', method 'onAlbumClicked', and method 'onTouchAlbum'");
        target.mAlbumLl = Utils.castView(view, R.id.album_ll, "field 'mAlbumLl'", LinearLayout.class);
        view7f0a0084 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAlbumClicked();
            }
        });
        // The activity's return value is passed straight back; under Android's touch rules,
        // returning true consumes the event, so the view's own touch handling is skipped and
        // onAlbumClicked may not fire for that gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.onTouchAlbum(p1);
            }
        });

        target.mAlbumTv = Utils.findRequiredViewAsType(source, R.id.album_tv, "field 'mAlbumTv'", TextView.class);
        target.mAlbumIv = Utils.findRequiredViewAsType(source, R.id.album_iv, "field 'mAlbumIv'", ImageView.class);
        target.mFlashlightIv = Utils.findRequiredViewAsType(source, R.id.flashlight_iv, "field 'mFlashlightIv'", ImageView.class);
        // The view bound to mFlashlightLl comes from R.id.light_ll, while mFlashlightIv and
        // mLightTv are separate lookups.
        view = Utils.findRequiredView(source, R.id.light_ll, "field 'mFlashlightLl' and method 'onLightClicked'");
        target.mFlashlightLl = Utils.castView(view, R.id.light_ll, "field 'mFlashlightLl'", LinearLayout.class);
        view7f0a0082 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLightClicked();
            }
        });

        target.mAddManualLl = Utils.findRequiredViewAsType(source, R.id.add_manual_ll, "field 'mAddManualLl'", LinearLayout.class);
        target.mAddManualTv = Utils.findRequiredViewAsType(source, R.id.add_manual_tv, "field 'mAddManualTv'", TextView.class);
        // The "not found" text view is both stored and made clickable, routing taps to
        // onQRCodeNotFound.
        view = Utils.findRequiredView(source, R.id.not_found_tv, "field 'mNotFoundTv' and method 'onQRCodeNotFound'");
        target.mNotFoundTv = Utils.castView(view, R.id.not_found_tv, "field 'mNotFoundTv'", TextView.class);
        view7f0a00f6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQRCodeNotFound();
            }
        });

        target.mLightTv = Utils.findRequiredViewAsType(source, R.id.light_tv, "field 'mLightTv'", TextView.class);
        target.mPromptLl = Utils.findRequiredViewAsType(source, R.id.prompt_ll, "field 'mPromptLl'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        CodeScanV2Activity target = this.target;
        // Reads the field into a local first so the guard and the clearing both act on one
        // reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCommonTitleTv = null;
        target.mCommonTitleRightTv = null;
        target.mPromptTv = null;
        target.mAlbumLl = null;
        target.mAlbumTv = null;
        target.mAlbumIv = null;
        target.mFlashlightIv = null;
        target.mFlashlightLl = null;
        target.mAddManualLl = null;
        target.mAddManualTv = null;
        target.mNotFoundTv = null;
        target.mLightTv = null;
        target.mPromptLl = null;

        // The album view loses both its click and its touch listener, matching the two set in the
        // constructor.
        view7f0a0084.setOnClickListener(null);
        view7f0a0084.setOnTouchListener(null);
        view7f0a0084 = null;
        view7f0a0082.setOnClickListener(null);
        view7f0a0082 = null;
        view7f0a00f6.setOnClickListener(null);
        view7f0a00f6 = null;

        // The parent is cleared last, after this class has released its own views and listeners.
        super.unbind();
    }
}
