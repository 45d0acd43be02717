/*
 * Connects a MultiItemRecyclerAdapter.TextItemHolder to its background row, title and divider
 * views and forwards debounced clicks on the row to onItemClicked. unbind clears the three fields
 * and the listener, and it throws if the binding was already cleared.
 */
package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class MultiItemRecyclerAdapter$TextItemHolder_ViewBinding implements Unbinder {
  private MultiItemRecyclerAdapter.TextItemHolder target;

  private View clickableItemBgLl;

  public MultiItemRecyclerAdapter$TextItemHolder_ViewBinding(
      final MultiItemRecyclerAdapter.TextItemHolder target, View source) {
    this.target = target;

    View view;
    // One lookup feeds both the itemBgLl field and the click handler; castView throws if the view
    // is not a LinearLayout.
    view = Utils.findRequiredView(source, R.id.item_bg_ll, "field 'itemBgLl' and method 'onItemClicked'");
    target.itemBgLl = Utils.castView(view, R.id.item_bg_ll, "field 'itemBgLl'", LinearLayout.class);
    clickableItemBgLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClicked(clicked);
      }
    });
    target.itemTitleTv = Utils.findRequiredViewAsType(source, R.id.item_title_tv, "field 'itemTitleTv'", TextView.class);
    // itemLine stays a plain View, so no type check is made.
    target.itemLine = Utils.findRequiredView(source, R.id.item_line, "field 'itemLine'");
  }

  @Override
  public void unbind() {
    MultiItemRecyclerAdapter.TextItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemBgLl = null;
    target.itemTitleTv = null;
    target.itemLine = null;

    clickableItemBgLl.setOnClickListener(null);
    clickableItemBgLl = null;
  }
}
