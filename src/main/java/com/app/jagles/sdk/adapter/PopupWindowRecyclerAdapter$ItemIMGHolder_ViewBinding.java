/*
 * Connects a PopupWindowRecyclerAdapter.ItemIMGHolder to its thumbnail view and forwards debounced
 * clicks on the item background to the holder's onClickBg. unbind clears the thumbnail field and
 * the listener, and it throws on a second call.
 */
package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class PopupWindowRecyclerAdapter$ItemIMGHolder_ViewBinding implements Unbinder {
  private PopupWindowRecyclerAdapter.ItemIMGHolder target;

  private View clickableItemBgLl;

  public PopupWindowRecyclerAdapter$ItemIMGHolder_ViewBinding(
      final PopupWindowRecyclerAdapter.ItemIMGHolder target, View source) {
    this.target = target;

    target.itemThumbIv = Utils.findRequiredViewAsType(source, R.id.item_thumb_iv, "field 'itemThumbIv'", ImageView.class);
    View view;
    // The holder keeps no field for item_bg_ll, so the view is neither cast nor stored in target;
    // it is kept here only so its listener can be detached later.
    view = Utils.findRequiredView(source, R.id.item_bg_ll, "method 'onClickBg'");
    clickableItemBgLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickBg(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PopupWindowRecyclerAdapter.ItemIMGHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemThumbIv = null;

    clickableItemBgLl.setOnClickListener(null);
    clickableItemBgLl = null;
  }
}
