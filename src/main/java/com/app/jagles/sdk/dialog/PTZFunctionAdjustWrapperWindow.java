/*
 * Shows a small popup with decrease and increase buttons next to an anchor view, and reports
 * touches on them to an OnClickListener together with the caller's key. The constructor inflates
 * and measures the content once and builds the PopupWindow. show stores the key and positions the
 * popup relative to the anchor. The inner ViewHolder reads the outer listener and key on each
 * touch, so setOnClickListener and show should both happen before the user presses a button.
 */
package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import butterknife.ButterKnife;

import com.app.jagles.R;

public class PTZFunctionAdjustWrapperWindow {

    private ViewHolder mViewHolder;
    private PopupWindow mPopupWindow;
    private int mWindowWidth;
    private OnClickListener mOnClickListener;
    private int mKey;

    public PTZFunctionAdjustWrapperWindow(Context context) {
        init(context);
    }

    private void init(Context context) {
        View mContentView = LayoutInflater.from(context).inflate(R.layout.main_popup_window_ptz_adjust_layout, null);
        mContentView.setFocusable(true);
        // Measuring with UNSPECIFIED specs gives the content's natural width before it is ever
        // shown, which show needs in order to center the popup.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentView.measure(w, h);

        mWindowWidth = mContentView.getMeasuredWidth();

        mViewHolder = new ViewHolder(context, mContentView);

        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void show(int key, View view, int xoff, int yoff) {

        mKey = key;

        int[] location = new int[2];
        view.getLocationInWindow(location);

        // Centers the popup horizontally over the anchor and puts its top at the anchor's vertical
        // middle. For example, an anchor at x=100 with width 80 and a popup width of 200 gives x =
        // 100 - 60 + xoff = 40 + xoff.
        int x = location[0] - (mWindowWidth - view.getMeasuredWidth()) / 2 + xoff;
        int y = location[1] + view.getMeasuredHeight() / 2 + yoff;

        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    public void setOnClickListener(OnClickListener callback) {
        this.mOnClickListener = callback;

    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public interface OnClickListener {
        void onButtonClicked(int key, boolean increaseValue);

        boolean onButtonTouch(int key, boolean increaseValue, View view, MotionEvent event);
    }

    public class ViewHolder {
        ImageView decIv;
        ImageView subIv;

        public ViewHolder(Context context, View view) {
            ButterKnife.bind(this, view);
            decIv.setImageResource(R.mipmap.reduce_focallength_icon);
            subIv.setImageResource(R.mipmap.increase_focallength_table_icon);
        }

        public boolean onBtnTouch(View view, MotionEvent event) {
            if (mOnClickListener != null) {
                // Any view other than the decrease button counts as increase, so subIv reports
                // increase = true.
                boolean increase = (view.getId() != R.id.ptz_adjust_dec_iv);
                switch (event.getAction()) {
                    // A press swaps in the pressed icon and a release restores the normal one;
                    // other actions leave the icon unchanged.
                    case MotionEvent.ACTION_DOWN:
                        if (increase) {
                            ((ImageView) view).setImageResource(R.mipmap.increase_focallength_icon);
                        } else {
                            ((ImageView) view).setImageResource(R.mipmap.reduce_focallength_table_icon);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (increase) {
                            ((ImageView) view).setImageResource(R.mipmap.increase_focallength_table_icon);
                        } else {
                            ((ImageView) view).setImageResource(R.mipmap.reduce_focallength_icon);
                        }
                        break;
                    default:
                        break;
                }

                // The listener's return value decides whether the touch is consumed. With no
                // listener the method returns false and leaves the icons alone.
                return mOnClickListener.onButtonTouch(mKey, increase, view, event);


            }
            return false;
        }
    }
}
