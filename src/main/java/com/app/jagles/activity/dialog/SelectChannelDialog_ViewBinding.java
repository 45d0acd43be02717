/*
 * Connects a channel-selection dialog to its layout. It finds the cancel and confirm texts, a
 * recycler view and a selection label under a root view and stores them on the dialog. Debounced
 * clicks on cancel and confirm call onClickCancel and onClickConfirm. unbind clears all four
 * fields and both listeners, and throws if it is run a second time.
 */
package com.app.jagles.activity.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.JARecyclerView;

public class SelectChannelDialog_ViewBinding implements Unbinder {
  private SelectChannelDialog target;

  private View cancelTvView;
  private View confirmTvView;

  public SelectChannelDialog_ViewBinding(SelectChannelDialog target) {
    // Uses the dialog window's decor view as the search root, so the window must already hold its
    // content when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public SelectChannelDialog_ViewBinding(final SelectChannelDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.dialog_cancel_tv, "field 'cancelTv' and method 'onClickCancel'");
    target.cancelTv = Utils.castView(view, R.id.dialog_cancel_tv, "field 'cancelTv'", TextView.class);
    cancelTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_confirm_tv, "field 'confirmTv' and method 'onClickConfirm'");
    target.confirmTv = Utils.castView(view, R.id.dialog_confirm_tv, "field 'confirmTv'", TextView.class);
    confirmTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfirm(v);
      }
    });
    // These two views only fill fields and get no listener, so no separate view reference is kept
    // for them.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", JARecyclerView.class);
    target.mSelectTv = Utils.findRequiredViewAsType(source, R.id.select_channel_tv, "field 'mSelectTv'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectChannelDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above.
    this.target = null;

    target.cancelTv = null;
    target.confirmTv = null;
    target.mRecyclerView = null;
    target.mSelectTv = null;

    cancelTvView.setOnClickListener(null);
    cancelTvView = null;
    confirmTvView.setOnClickListener(null);
    confirmTvView = null;
  }
}
