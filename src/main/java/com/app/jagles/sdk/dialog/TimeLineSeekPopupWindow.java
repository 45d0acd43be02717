/*
 * Shows a TimeLineSeekBar in a popup above a given view and lets callers set its progress and
 * listen to it. The constructor builds the popup and inflates its layout once. show measures that
 * layout at its natural size, places the popup over the anchor, then posts the progress. All seek
 * bar progress updates go through a main-looper handler, so setProgress can be called from any
 * thread.
 */
package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.app.jagles.R;
import com.app.jagles.sdk.widget.TimeLineSeekBar;

public class TimeLineSeekPopupWindow extends PopupWindow {

    private Context mContext;
    private View mRootView;
    private TimeLineSeekBar mSeekBar;
    private Handler mHandler;

    public TimeLineSeekPopupWindow(Context context) {
        super(context);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        init();
    }

    private void init() {
        // A background drawable together with outside-touchable lets touches outside the popup
        // dismiss it, and focusable lets it receive the back key.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        initView();
    }

    private void initView() {
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.main_dialog_time_line_seekbar_layout, null);
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mSeekBar = mRootView.findViewById(R.id.time_line_sb);
    }

    public void show(View anchor, final int progress) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mRootView.measure(widthMeasureSpec, heightMeasureSpec);
        int width = mRootView.getMeasuredWidth();
        int height = mRootView.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // place the popup centred above the anchor
        location[1] -= height;
        // Example: an anchor at x=100 that is 60 px wide and a popup 200 px wide give x = 100 -
        // 100 + 30 = 30, so both centres sit at 130.
        location[0] = location[0] - width / 2 + anchor.getMeasuredWidth() / 2;
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
        setProgress(progress);
    }

    public void setProgress(final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSeekBar.setProgress(progress);
            }
        });
    }

    public void setSeekBarListener(TimeLineSeekBar.SeekBarListener listener) {
        // mSeekBar is null only if the layout lacks time_line_sb; in that case the listener is
        // dropped without error.
        if (mSeekBar != null) {
            mSeekBar.setListener(listener);
        }
    }
}
