/*
 * Binds PresetPositionDialog's cancel frame, title, three buttons, control label and control edit
 * field into its fields. Clicks on the frame and on the left, right and middle buttons go to
 * handlers that receive the clicked view. Each lookup is required, so a layout without one of
 * these ids makes the constructor throw. unbind nulls all seven fields, removes the four click
 * listeners and throws on a second call.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class PresetPositionDialog_ViewBinding implements Unbinder {

  private PresetPositionDialog target;

  /**
   * These four fields hold the clickable views so unbind can detach their listeners.
   */
  private View cancelFlView;

  private View leftBtnView;

  private View rightBtnView;

  private View middleBtnView;

  public PresetPositionDialog_ViewBinding(PresetPositionDialog target) {
    // Uses the dialog window's decor view as root, so the dialog's content view must be set before
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public PresetPositionDialog_ViewBinding(final PresetPositionDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.dialog_cancel_fl, "field 'mCancelFl' and method 'onClickCancelFl'");
    target.mCancelFl = Utils.castView(view, R.id.dialog_cancel_fl, "field 'mCancelFl'", FrameLayout.class);
    cancelFlView = view;
    // Debouncing ignores clicks that come in quick succession; each handler gets p0, the view
    // actually clicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelFl(p0);
      }
    });
    // The title, control label and edit field are bound for access only and get no listener.
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.dialog_title_tv, "field 'mTitleTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.dialog_left_btn, "field 'mLeftBtn' and method 'onClickLeftBtn'");
    target.mLeftBtn = Utils.castView(view, R.id.dialog_left_btn, "field 'mLeftBtn'", Button.class);
    leftBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLeftBtn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_right_btn, "field 'mRightBtn' and method 'onClickRightBtn'");
    target.mRightBtn = Utils.castView(view, R.id.dialog_right_btn, "field 'mRightBtn'", Button.class);
    rightBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRightBtn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_middle_btn, "field 'mMiddleBtn' and method 'onClickMiddleBtn'");
    target.mMiddleBtn = Utils.castView(view, R.id.dialog_middle_btn, "field 'mMiddleBtn'", Button.class);
    middleBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMiddleBtn(p0);
      }
    });
    target.mControlTv = Utils.findRequiredViewAsType(source, R.id.dialog_control_tv, "field 'mControlTv'", TextView.class);
    target.mControlEdt = Utils.findRequiredViewAsType(source, R.id.dialog_control_edit, "field 'mControlEdt'", EditText.class);
  }

  @Override
  public void unbind() {
    PresetPositionDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCancelFl = null;
    target.mTitleTv = null;
    target.mLeftBtn = null;
    target.mRightBtn = null;
    target.mMiddleBtn = null;
    target.mControlTv = null;
    target.mControlEdt = null;

    // Listeners are removed through the kept View references because the target's button fields
    // were nulled just above.
    cancelFlView.setOnClickListener(null);
    cancelFlView = null;
    leftBtnView.setOnClickListener(null);
    leftBtnView = null;
    rightBtnView.setOnClickListener(null);
    rightBtnView = null;
    middleBtnView.setOnClickListener(null);
    middleBtnView = null;
  }
}
