/*
 * Binds PlayErrorHelpDialog's confirm button and thirteen help tip TextViews into its fields, and
 * sends confirm clicks to target.confirm(). Every lookup is required, so a layout lacking any of
 * these ids makes the constructor throw. unbind clears the fields and the click listener, and
 * throws if it is called a second time.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class PlayErrorHelpDialog_ViewBinding implements Unbinder {

  private PlayErrorHelpDialog target;

  private View confirmView;

  public PlayErrorHelpDialog_ViewBinding(PlayErrorHelpDialog target) {
    // Uses the dialog window's decor view as the search root, so the dialog's content must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public PlayErrorHelpDialog_ViewBinding(final PlayErrorHelpDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.confirm_tv, "field 'mConfirm' and method 'confirm'");
    target.mConfirm = Utils.castView(view, R.id.confirm_tv, "field 'mConfirm'", TextView.class);
    confirmView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so rapid taps do not
    // call confirm twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirm();
      }
    });
    // List order follows help_tip1_tv through help_tip13_tv, so index 0 is the first tip and index
    // 12 the last.
    target.mTipView = Utils.listOf(
        Utils.findRequiredViewAsType(source, R.id.help_tip1_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip2_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip3_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip4_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip5_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip6_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip7_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip8_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip9_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip10_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip11_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip12_tv, "field 'mTipView'", TextView.class), 
        Utils.findRequiredViewAsType(source, R.id.help_tip13_tv, "field 'mTipView'", TextView.class));
  }

  @Override
  public void unbind() {
    PlayErrorHelpDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mConfirm = null;
    target.mTipView = null;

    // confirmView is held separately because the listener must be removed after target.mConfirm
    // has been nulled.
    confirmView.setOnClickListener(null);
    confirmView = null;
  }
}
