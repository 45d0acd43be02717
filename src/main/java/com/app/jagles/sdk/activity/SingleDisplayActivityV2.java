package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.List;

/** The second video screen for one camera: battery, signal, network flow and the control of the camera's light. */
public class SingleDisplayActivityV2 extends CommonDisplayActivityV2 {
    NestedScrollView mLightControlLl;
    LinearLayout mLightControlLandLl;
    TextView mLightControlTitleTv;
    TextView mLightControlTitleLandTv;
    TextView mProgressTv;
    TextView mProgressLandTv;
    SeekBar mLightProgressBar;
    SeekBar mLightProgressBarLand;
    FrameLayout mLightBottomFl;
    FrameLayout mLightBottomLandFl;
    TextView mLightControlBrightTv;
    TextView mLightControlBrightLandTv;
    FrameLayout mSettingsFl;
    LinearLayout mBatteryFl;
    ImageView mBatteryIv;
    TextView mBatteryTv;
    LinearLayout mSignalLl;
    LinearLayout mFloatNetworkFlow;
    TextView mNetworkFlowTv;
    List<TextView> mListTv;
    List<TextView> mListLandTv;

    void onClickMoreMenu(View view) {
        openOptionsMenu();
    }

    void onLightControlBack() {
        mLightControlLl.setVisibility(View.GONE);
        mLightControlLandLl.setVisibility(View.GONE);
    }

    /** Picks the light's mode (on, off, auto, intelligent), in portrait and landscape alike. */
    void onClickLightControl(View view) {
        int mode = mListTv.indexOf(view) >= 0 ? mListTv.indexOf(view) : mListLandTv.indexOf(view);
        for (int i = 0; i < mListTv.size(); i++) {
            mListTv.get(i).setSelected(i == mode);
            mListLandTv.get(i).setSelected(i == mode);
        }
    }

    void clickSignalCancel(View view) {
        mSignalLl.setVisibility(View.GONE);
    }
}
