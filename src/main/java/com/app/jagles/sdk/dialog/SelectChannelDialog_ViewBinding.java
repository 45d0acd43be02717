/*
 * Connects a SelectChannelDialog to its views: the constructor finds the recycler list, the select
 * text, the confirm button and a divider line inside a source view and assigns them to the
 * dialog's fields. It also routes debounced confirm clicks to onClickConfirm. unbind reverses this
 * once, clearing the fields and the confirm listener; a second call throws.
 */
package com.app.jagles.sdk.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.JARecyclerView;

public class SelectChannelDialog_ViewBinding implements Unbinder {
  private SelectChannelDialog target;

  private View view7f0900c3;

  public SelectChannelDialog_ViewBinding(SelectChannelDialog target) {
    // Searches the dialog window's decor view, so the dialog's content must already be in place or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public SelectChannelDialog_ViewBinding(final SelectChannelDialog target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", JARecyclerView.class);
    target.mSelectTv = Utils.findRequiredViewAsType(source, R.id.select_channel_tv, "field 'mSelectTv'", TextView.class);
    View view;
    target.mConfirmTv = Utils.castView(view = Utils.findRequiredView(source, R.id.dialog_confirm_tv, "field 'mConfirmTv' and method 'onClickConfirm'"), R.id.dialog_confirm_tv, "field 'mConfirmTv'", TextView.class);
    view7f0900c3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfirm(p0);
      }
    });
    target.mSelectLine = Utils.findRequiredView(source, R.id.select_line, "field 'mSelectLine'");
  }

  @Override
  public void unbind() {
    SelectChannelDialog target = this.target;
    // A second unbind finds target already null and stops here, before it could touch the
    // already-cleared view field below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSelectTv = null;
    target.mConfirmTv = null;
    target.mSelectLine = null;

    view7f0900c3.setOnClickListener(null);
    view7f0900c3 = null;
  }
}
