/*
 * Connects a MultiItemRecyclerAdapter.ImageItemHolder to its thumbnail view and forwards debounced
 * clicks on the item background to the holder's onItemClicked, which updates the adapter's
 * selection.
 */
package com.app.jagles.sdk.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class MultiItemRecyclerAdapter$ImageItemHolder_ViewBinding implements Unbinder {
  private MultiItemRecyclerAdapter.ImageItemHolder target;

  private View clickableItemBgLl;

  public MultiItemRecyclerAdapter$ImageItemHolder_ViewBinding(
      final MultiItemRecyclerAdapter.ImageItemHolder target, View source) {
    this.target = target;

    target.itemThumbIv = Utils.findRequiredViewAsType(source, R.id.item_thumb_iv, "field 'itemThumbIv'", ImageView.class);
    View view;
    // The holder keeps no field for item_bg_ll, so this lookup only checks that the view exists
    // and attaches the listener, with no cast.
    view = Utils.findRequiredView(source, R.id.item_bg_ll, "method 'onItemClicked'");
    clickableItemBgLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MultiItemRecyclerAdapter.ImageItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemThumbIv = null;

    // The anonymous listener captures target, so it is removed along with the field references.
    clickableItemBgLl.setOnClickListener(null);
    clickableItemBgLl = null;
  }
}
