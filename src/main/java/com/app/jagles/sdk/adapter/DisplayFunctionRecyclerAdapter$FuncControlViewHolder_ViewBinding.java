/*
 * Connects a DisplayFunctionRecyclerAdapter.FuncControlViewHolder to its item row, icon and label
 * views. The row gets two listeners: debounced clicks go to onItemClicked, and every touch event
 * goes straight to onItemTouch. unbind nulls the three fields and removes both listeners, and it
 * throws if called a second time.
 */
package com.app.jagles.sdk.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class DisplayFunctionRecyclerAdapter$FuncControlViewHolder_ViewBinding implements Unbinder {
  private DisplayFunctionRecyclerAdapter.FuncControlViewHolder target;

  private View clickableItemFuncLl;

  public DisplayFunctionRecyclerAdapter$FuncControlViewHolder_ViewBinding(
      final DisplayFunctionRecyclerAdapter.FuncControlViewHolder target, View source) {
    this.target = target;

    View view;
    // A single lookup serves the itemFuncLl field and both handlers; castView then throws if the
    // view is not a LinearLayout.
    view = Utils.findRequiredView(source, R.id.item_func_ll, "field 'itemFuncLl', method 'onItemClicked', and method 'onItemTouch'");
    target.itemFuncLl = Utils.castView(view, R.id.item_func_ll, "field 'itemFuncLl'", LinearLayout.class);
    clickableItemFuncLl = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onItemClicked(clicked);
      }
    });
    // The touch result is returned unchanged. When onItemTouch returns true, the event is consumed
    // before the view's own click handling runs, so the click listener above does not fire for
    // that gesture.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onItemTouch(touched, event);
      }
    });
    target.itemFuncIv = Utils.findRequiredViewAsType(source, R.id.item_func_iv, "field 'itemFuncIv'", ImageView.class);
    target.itemFuncTv = Utils.findRequiredViewAsType(source, R.id.item_func_tv, "field 'itemFuncTv'", TextView.class);
  }

  @Override
  public void unbind() {
    DisplayFunctionRecyclerAdapter.FuncControlViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemFuncLl = null;
    target.itemFuncIv = null;
    target.itemFuncTv = null;

    clickableItemFuncLl.setOnClickListener(null);
    clickableItemFuncLl.setOnTouchListener(null);
    clickableItemFuncLl = null;
  }
}
