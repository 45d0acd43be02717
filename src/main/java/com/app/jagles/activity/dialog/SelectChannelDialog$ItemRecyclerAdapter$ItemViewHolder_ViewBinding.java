/*
 * Wires a list row's views into its view holder. It finds the title text and background layout in
 * the row view and stores them on the holder, and it sends debounced clicks on the background to
 * the holder's onClickBg. unbind undoes this once.
 */
package com.app.jagles.activity.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

// Named so that ButterKnife can find it by the holder's binary class name.
public class SelectChannelDialog$ItemRecyclerAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target;

  /**
   * Kept only so unbind can remove the click listener after the holder's fields are cleared.
   */
  private View itemBgView;

  public SelectChannelDialog$ItemRecyclerAdapter$ItemViewHolder_ViewBinding(final SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.itemTitleTv = Utils.findRequiredViewAsType(source, R.id.item_title_tv, "field 'itemTitleTv'", TextView.class);
    // One lookup serves both the field and the click handler, and the description names both, so a
    // missing view reports every binding that needs it.
    view = Utils.findRequiredView(source, R.id.item_bg_ll, "field 'itemLl' and method 'onClickBg'");
    target.itemLl = Utils.castView(view, R.id.item_bg_ll, "field 'itemLl'", LinearLayout.class);
    itemBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBg(v);
      }
    });
  }

  @Override
  public void unbind() {
    SelectChannelDialog.ItemRecyclerAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemTitleTv = null;
    target.itemLl = null;

    itemBgView.setOnClickListener(null);
    itemBgView = null;
  }
}
