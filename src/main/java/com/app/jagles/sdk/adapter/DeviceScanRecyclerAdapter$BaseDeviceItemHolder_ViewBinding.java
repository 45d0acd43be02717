/*
 * Connects a DeviceScanRecyclerAdapter.BaseDeviceItemHolder to the views inside its item layout.
 * The constructor fills the holder's icon, text and row fields from source and sends debounced
 * clicks on the row to the holder's onItemClicked. unbind reverses both steps and succeeds only
 * once per binding.
 */
package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class DeviceScanRecyclerAdapter$BaseDeviceItemHolder_ViewBinding implements Unbinder {
  private DeviceScanRecyclerAdapter.BaseDeviceItemHolder target;

  /**
   * Held apart from target.itemRl so that unbind can still reach the row and remove its listener
   * after the holder's fields are nulled.
   */
  private View clickableItemRl;

  public DeviceScanRecyclerAdapter$BaseDeviceItemHolder_ViewBinding(
      final DeviceScanRecyclerAdapter.BaseDeviceItemHolder target, View source) {
    this.target = target;

    target.iconIv = Utils.findRequiredViewAsType(source, R.id.icon_iv, "field 'iconIv'", ImageView.class);
    target.contentTv = Utils.findRequiredViewAsType(source, R.id.content_tv, "field 'contentTv'", TextView.class);
    View view;
    // The description names every use of item_rl and appears in the exception thrown when source
    // has no such view.
    view = Utils.findRequiredView(source, R.id.item_rl, "field 'itemRl' and method 'onItemClicked'");
    target.itemRl = Utils.castView(view, R.id.item_rl, "field 'itemRl'", RelativeLayout.class);
    clickableItemRl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    DeviceScanRecyclerAdapter.BaseDeviceItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconIv = null;
    target.contentTv = null;
    target.itemRl = null;

    clickableItemRl.setOnClickListener(null);
    clickableItemRl = null;
  }
}
