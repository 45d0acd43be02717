/*
 * Attaches a day cell holder of DatePickerRecyclerAdapter to its cell view: the constructor finds
 * the day number text, the point image and the background frame by id and stores them in the
 * holder. It then sends debounced clicks on the frame to the holder's onClickBg. unbind, allowed
 * only once, nulls the three fields and removes the frame's listener.
 */
package com.app.jagles.sdk.dialog.date;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class DatePickerRecyclerAdapter$DayViewHolder_ViewBinding implements Unbinder {
  private DatePickerRecyclerAdapter.DayViewHolder target;

  /**
   * Holds the background frame so unbind can remove the exact listener set in the constructor.
   */
  private View view7f0901f0;

  public DatePickerRecyclerAdapter$DayViewHolder_ViewBinding(
      final DatePickerRecyclerAdapter.DayViewHolder target, View source) {
    this.target = target;

    target.itemDayTv = Utils.findRequiredViewAsType(source, R.id.item_day_tv, "field 'itemDayTv'", TextView.class);
    target.itemPointIv = Utils.findRequiredViewAsType(source, R.id.item_day_point_iv, "field 'itemPointIv'", ImageView.class);
    View view;
    target.itemBgFl = Utils.castView(view = Utils.findRequiredView(source, R.id.item_bg_fl, "field 'itemBgFl' and method 'onClickBg'"), R.id.item_bg_fl, "field 'itemBgFl'", FrameLayout.class);
    view7f0901f0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBg(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DatePickerRecyclerAdapter.DayViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemDayTv = null;
    target.itemPointIv = null;
    target.itemBgFl = null;

    view7f0901f0.setOnClickListener(null);
    view7f0901f0 = null;
  }
}
