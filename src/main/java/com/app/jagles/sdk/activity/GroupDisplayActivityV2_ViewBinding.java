/*
 * Adds one binding on top of CommonDisplayActivityV2's: the title bar's second right frame becomes
 * mSettingsFl, and its taps call onClickMoreMenu through a debouncing listener. unbind clears that
 * field, detaches the listener, then hands off to the parent, and throws if called twice.
 */
package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.jagles.R;

public class GroupDisplayActivityV2_ViewBinding extends CommonDisplayActivityV2_ViewBinding {
  private GroupDisplayActivityV2 target;

  public GroupDisplayActivityV2_ViewBinding(GroupDisplayActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  public GroupDisplayActivityV2_ViewBinding(GroupDisplayActivityV2 target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Looked up once as a plain View since it serves both the field and the click handler; a
    // missing id throws with both names.
    view = Utils.findRequiredView(source, R.id.common_title_right2_fl, "field 'mSettingsFl' and method 'onClickMoreMenu'");
    target.mSettingsFl = Utils.castView(view, R.id.common_title_right2_fl, "field 'mSettingsFl'", FrameLayout.class);
    moreMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMoreMenu(p0);
      }
    });
  }

  private View moreMenuView;

  @Override
  public void unbind() {
    GroupDisplayActivityV2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSettingsFl = null;

    moreMenuView.setOnClickListener(null);
    moreMenuView = null;

    super.unbind();
  }
}
