/*
 * Connects a PresetAdapter.PresetItemHolder to the six views of a preset item and gives its two
 * text buttons separate debounced click handlers: delete goes to onClickDel and call goes to
 * onClickCall. Each button is kept in its own clickable field so that unbind can detach both
 * listeners after nulling the holder's fields. A second unbind throws.
 */
package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class PresetAdapter$PresetItemHolder_ViewBinding implements Unbinder {
  private PresetAdapter.PresetItemHolder target;

  private View clickableDelPresetTv;

  private View clickableCallPresetTv;

  public PresetAdapter$PresetItemHolder_ViewBinding(
      final PresetAdapter.PresetItemHolder target, View source) {
    this.target = target;

    target.mPresetLl = Utils.findRequiredViewAsType(source, R.id.display_item_preset_ll, "field 'mPresetLl'", LinearLayout.class);
    target.mPresetTv = Utils.findRequiredViewAsType(source, R.id.display_item_preset_tv, "field 'mPresetTv'", TextView.class);
    // The local view is reused for both buttons, so each button is saved to its clickable field
    // before the next lookup overwrites it.
    View view;
    view = Utils.findRequiredView(source, R.id.display_item_del_preset_tv, "field 'mDelPresetTv' and method 'onClickDel'");
    target.mDelPresetTv = Utils.castView(view, R.id.display_item_del_preset_tv, "field 'mDelPresetTv'", TextView.class);
    clickableDelPresetTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Neither handler receives the clicked view; the two buttons are told apart only by which
        // method they call.
        target.onClickDel();
      }
    });
    // castView throws if display_item_call_preset_tv is not a TextView, as for the delete button
    // above.
    view = Utils.findRequiredView(source, R.id.display_item_call_preset_tv, "field 'mCallPresetTv' and method 'onClickCall'");
    target.mCallPresetTv = Utils.castView(view, R.id.display_item_call_preset_tv, "field 'mCallPresetTv'", TextView.class);
    clickableCallPresetTv = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCall();
      }
    });
    target.mPresetIv = Utils.findRequiredViewAsType(source, R.id.display_item_preset_iv, "field 'mPresetIv'", ImageView.class);
    target.mPresetFl = Utils.findRequiredViewAsType(source, R.id.display_item_preset_fl, "field 'mPresetFl'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    PresetAdapter.PresetItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPresetLl = null;
    target.mPresetTv = null;
    target.mDelPresetTv = null;
    target.mCallPresetTv = null;
    target.mPresetIv = null;
    target.mPresetFl = null;

    // Both buttons lose their listeners, each of which holds the cleared target.
    clickableDelPresetTv.setOnClickListener(null);
    clickableDelPresetTv = null;
    clickableCallPresetTv.setOnClickListener(null);
    clickableCallPresetTv = null;
  }
}
