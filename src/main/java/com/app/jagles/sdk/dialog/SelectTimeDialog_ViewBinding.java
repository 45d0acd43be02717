/*
 * Binds a SelectTimeDialog to its layout: a title text, three SampleTextPickerView columns, and
 * cancel and next buttons are looked up by id in a source view and written into the dialog. Cancel
 * clicks go to onCancel and next clicks go to onViewClicked, each through a debounced listener.
 * unbind clears all six fields and both listeners and may be called only once.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.SampleTextPickerView;

public class SelectTimeDialog_ViewBinding implements Unbinder {
  private SelectTimeDialog target;

  /**
   * Each of these two fields holds the exact view whose listener unbind later removes;
   * view7f0900ca is the cancel button and view7f0900c9 the next button.
   */
  private View view7f0900ca;

  private View view7f0900c9;

  public SelectTimeDialog_ViewBinding(SelectTimeDialog target) {
    // Searches the dialog window's decor view, so the layout must be set before this constructor
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public SelectTimeDialog_ViewBinding(final SelectTimeDialog target, View source) {
    this.target = target;

    target.titleTv = Utils.findRequiredViewAsType(source, R.id.timer_title_tv, "field 'titleTv'", TextView.class);
    target.timerFirstStpv = Utils.findRequiredViewAsType(source, R.id.timer_first_stpv, "field 'timerFirstStpv'", SampleTextPickerView.class);
    target.timerSecondStpv = Utils.findRequiredViewAsType(source, R.id.timer_second_stpv, "field 'timerSecondStpv'", SampleTextPickerView.class);
    target.timerThreeStpv = Utils.findRequiredViewAsType(source, R.id.timer_three_stpv, "field 'timerThreeStpv'", SampleTextPickerView.class);
    View view;
    target.cancelTv = Utils.castView(view = Utils.findRequiredView(source, R.id.dialog_cancel_tv, "field 'cancelTv' and method 'onCancel'"), R.id.dialog_cancel_tv, "field 'cancelTv'", TextView.class);
    view7f0900ca = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel(p0);
      }
    });
    View view1;
    target.nextTv = Utils.castView(view1 = Utils.findRequiredView(source, R.id.dialog_next_tv, "field 'nextTv' and method 'onViewClicked'"), R.id.dialog_next_tv, "field 'nextTv'", TextView.class);
    view7f0900c9 = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SelectTimeDialog target = this.target;
    // Prevents a second unbind, which would otherwise dereference the already-cleared view fields
    // below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTv = null;
    target.timerFirstStpv = null;
    target.timerSecondStpv = null;
    target.timerThreeStpv = null;
    target.cancelTv = null;
    target.nextTv = null;

    view7f0900ca.setOnClickListener(null);
    view7f0900ca = null;
    view7f0900c9.setOnClickListener(null);
    view7f0900c9 = null;
  }
}
