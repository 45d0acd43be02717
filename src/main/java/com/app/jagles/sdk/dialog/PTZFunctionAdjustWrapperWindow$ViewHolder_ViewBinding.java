/*
 * Binds the PTZ adjust popup's two ImageViews into a ViewHolder and sends every touch on either of
 * them to the holder's onBtnTouch. The handler receives the touched view, so it can tell the two
 * buttons apart. The constructor does all binding at once. unbind reverses it and may be called
 * only once, because a second call finds target already null and throws.
 */
package com.app.jagles.sdk.dialog;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.app.jagles.R;
import com.app.jagles.sdk.dialog.PTZFunctionAdjustWrapperWindow.ViewHolder;

public class PTZFunctionAdjustWrapperWindow$ViewHolder_ViewBinding implements Unbinder {

  private ViewHolder target;

  private View decIvView;

  private View subIvView;

  public PTZFunctionAdjustWrapperWindow$ViewHolder_ViewBinding(final ViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ptz_adjust_dec_iv, "field 'decIv' and method 'onBtnTouch'");
    target.decIv = Utils.castView(view, R.id.ptz_adjust_dec_iv, "field 'decIv'", ImageView.class);
    // Kept so unbind can detach the touch listener even after target.decIv has been nulled.
    decIvView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onBtnTouch(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.ptz_adjust_sub_iv, "field 'subIv' and method 'onBtnTouch'");
    target.subIv = Utils.castView(view, R.id.ptz_adjust_sub_iv, "field 'subIv'", ImageView.class);
    subIvView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onBtnTouch(p0, p1);
      }
    });
  }

  @Override
  public void unbind() {
    ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.decIv = null;
    target.subIv = null;

    decIvView.setOnTouchListener(null);
    decIvView = null;
    subIvView.setOnTouchListener(null);
    subIvView = null;
  }
}
