/*
 * Wires an item view holder of SelectChannelDialog's adapter to its row layout: the constructor
 * looks up the background layout, title text and divider line by id inside the row view and stores
 * them in the holder. It also forwards debounced clicks on the background to the holder's
 * onClickBg. unbind may run only once after construction; it nulls those holder fields and removes
 * the click listener.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class SelectChannelDialog$ItemRecyclerAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target;

  /**
   * Kept only so unbind can detach the listener from the same background view that received it.
   */
  private View view7f090116;

  public SelectChannelDialog$ItemRecyclerAdapter$ItemViewHolder_ViewBinding(
      final SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target, View source) {
    this.target = target;

    View view;
    target.itemBgLl = Utils.castView(view = Utils.findRequiredView(source, R.id.item_bg_ll, "field 'itemBgLl' and method 'onClickBg'"), R.id.item_bg_ll, "field 'itemBgLl'", LinearLayout.class);
    view7f090116 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBg(p0);
      }
    });
    target.itemTitleTv = Utils.findRequiredViewAsType(source, R.id.item_title_tv, "field 'itemTitleTv'", TextView.class);
    target.itemLine = Utils.findRequiredView(source, R.id.item_line, "field 'itemLine'");
  }

  @Override
  public void unbind() {
    SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemBgLl = null;
    target.itemTitleTv = null;
    target.itemLine = null;

    view7f090116.setOnClickListener(null);
    view7f090116 = null;
  }
}
