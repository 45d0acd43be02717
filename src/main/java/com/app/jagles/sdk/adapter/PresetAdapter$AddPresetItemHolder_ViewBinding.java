/*
 * Connects a PresetAdapter.AddPresetItemHolder to the frame, row, icon and label of its add-preset
 * item and forwards debounced clicks on the row to onClickCall. unbind clears all four fields and
 * the row's listener, and it throws if the binding has already been cleared.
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

public class PresetAdapter$AddPresetItemHolder_ViewBinding implements Unbinder {
  private PresetAdapter.AddPresetItemHolder target;

  private View clickableAddLl;

  public PresetAdapter$AddPresetItemHolder_ViewBinding(
      final PresetAdapter.AddPresetItemHolder target, View source) {
    this.target = target;

    target.mAddFl = Utils.findRequiredViewAsType(source, R.id.preset_position_add_fl, "field 'mAddFl'", FrameLayout.class);
    View view;
    // The same preset_position_add_ll view fills mAddLl and carries the click handler; castView
    // throws if it is not a LinearLayout.
    view = Utils.findRequiredView(source, R.id.preset_position_add_ll, "field 'mAddLl' and method 'onClickCall'");
    target.mAddLl = Utils.castView(view, R.id.preset_position_add_ll, "field 'mAddLl'", LinearLayout.class);
    clickableAddLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // onClickCall takes no arguments, so the clicked view is dropped.
        target.onClickCall();
      }
    });
    target.mAddIv = Utils.findRequiredViewAsType(source, R.id.preset_position_add_iv, "field 'mAddIv'", ImageView.class);
    target.mAddTv = Utils.findRequiredViewAsType(source, R.id.preset_position_add_tv, "field 'mAddTv'", TextView.class);
  }

  @Override
  public void unbind() {
    PresetAdapter.AddPresetItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddFl = null;
    target.mAddLl = null;
    target.mAddIv = null;
    target.mAddTv = null;

    // Removing the listener also drops its captured reference to target.
    clickableAddLl.setOnClickListener(null);
    clickableAddLl = null;
  }
}
