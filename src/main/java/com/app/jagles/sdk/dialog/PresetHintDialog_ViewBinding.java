/*
 * Binds PresetHintDialog's title, name row, name field, preview image and the clear, cancel and
 * confirm views into its fields. Clicks on the last three go to onClickClear, onClickCancel and
 * onClickConfirm. All ids are required, so a missing one makes the constructor throw. unbind nulls
 * the fields, detaches the three listeners and throws if the binding was already cleared.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class PresetHintDialog_ViewBinding implements Unbinder {

  private PresetHintDialog target;

  private View clearView;

  private View cancelView;

  private View confirmView;

  public PresetHintDialog_ViewBinding(PresetHintDialog target) {
    // Searches from the dialog window's decor view, so this must run after setContentView, as
    // PresetHintDialog.onCreate does before binding.
    this(target, target.getWindow().getDecorView());
  }

  public PresetHintDialog_ViewBinding(final PresetHintDialog target, View source) {
    this.target = target;

    View view;
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.main_preset_dialog_title_tv, "field 'mTitleTv'", TextView.class);
    target.mPresetEditLl = Utils.findRequiredViewAsType(source, R.id.main_preset_dialog_preset_ll, "field 'mPresetEditLl'", LinearLayout.class);
    target.mPresetEditEt = Utils.findRequiredViewAsType(source, R.id.main_preset_dialog_name_et, "field 'mPresetEditEt'", EditText.class);
    target.mPresetIv = Utils.findRequiredViewAsType(source, R.id.main_preset_dialog_preset_iv, "field 'mPresetIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.main_preset_dialog_clear_iv, "field 'mPresetClearIv' and method 'onClickClear'");
    target.mPresetClearIv = Utils.castView(view, R.id.main_preset_dialog_clear_iv, "field 'mPresetClearIv'", ImageView.class);
    // The clickable views are kept in their own fields so unbind can remove listeners after the
    // target's fields are nulled.
    clearView = view;
    // Debouncing drops clicks arriving in quick succession, so a double tap does not fire the
    // handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_preset_dialog_cancel_tv, "field 'mCancelTv' and method 'onClickCancel'");
    target.mCancelTv = Utils.castView(view, R.id.main_preset_dialog_cancel_tv, "field 'mCancelTv'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    // Confirm is bound last; its handler reads mPresetEditEt, which is assigned above.
    view = Utils.findRequiredView(source, R.id.main_preset_dialog_confirm_tv, "field 'mConfirmTv' and method 'onClickConfirm'");
    target.mConfirmTv = Utils.castView(view, R.id.main_preset_dialog_confirm_tv, "field 'mConfirmTv'", TextView.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfirm();
      }
    });
  }

  @Override
  public void unbind() {
    PresetHintDialog target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTv = null;
    target.mPresetEditLl = null;
    target.mPresetEditEt = null;
    target.mPresetIv = null;
    target.mPresetClearIv = null;
    target.mCancelTv = null;
    target.mConfirmTv = null;

    clearView.setOnClickListener(null);
    clearView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    confirmView.setOnClickListener(null);
    confirmView = null;
  }
}
