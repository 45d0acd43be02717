package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jagles.sdk.activity.base.BasePlayActivity;
import com.app.jagles.sdk.widget.DateTimeBarView;
import com.app.jagles.sdk.widget.JARecyclerView;
import com.app.jagles.sdk.widget.JARemoteSensor;
import com.app.jagles.view.JAGLDisplay;

import java.util.List;

/**
 * The SDK's first video screen: the picture (mJAGlDisplay), below it either the actions, the talk panel or the PTZ
 * panel, and the playback time bar.
 */
public abstract class BaseDisplayActivity extends BasePlayActivity {
    FrameLayout mTitleBgFl;
    TextView mTitleTv;
    FrameLayout mDisplayInfoFl;
    TextView displayNetworkTv;
    ImageView displayNetworkIv;
    LinearLayout displayPowerLl;
    ImageView displayPowerIv;
    TextView displayPowerTv;
    JARecyclerView mInfoRecyclerView;
    FrameLayout mDisplayViewFl;
    JAGLDisplay mJAGlDisplay;
    ImageView mDisplayPlayStateIv;
    LinearLayout mDisplayBottomBaseLl;
    FrameLayout mDisplayTalkFl;
    ImageView mDisplayTalkIv;
    FrameLayout mModeFl;
    LinearLayout mModeTalkLl;
    LinearLayout mModeCloudControlLl;
    FrameLayout mModeCloudControFl;
    LinearLayout mTimeBarLl;
    DateTimeBarView mDateTimeBarTime;
    TextView mDisplayCurrentTimeTv;
    TextView mDisplayRecordTimeTv;
    FrameLayout mDisplayModeTalkFl;
    ImageView mTalkIv;
    LinearLayout mDisplayBottomActionLl;
    LinearLayout mDisplayPtzLl;
    LinearLayout mDisplayPtzControlLl;
    LinearLayout mDisplayLandPtzControlLl;
    TextView mDisplayPtzZoomTv;
    TextView mDisplayPtzFocusTv;
    TextView mDisplayLandPtzZoomTv;
    TextView mDisplayLandPtzFocusTv;
    LinearLayout mDisplayLandZoomActionLl;
    LinearLayout mDisplayLandFocusActionLl;
    LinearLayout mDisplayLandApertureActionLl;
    ImageView mDisplayLandPtzZoomIv;
    ImageView mDisplayLandPtzFocusIv;
    ImageView mDisplayLandPtzApertureIv;
    JARemoteSensor mDisplayPtzRemoteSensor;
    FrameLayout mDisplayPtzBackFl;
    ImageView mDisplayPtzCruiseIv;
    FrameLayout mPtzSpeedFl;
    LinearLayout mDisplayTalkLl;
    LinearLayout mDisplayTalkHangupLl;
    ImageView mDisplayTalkHangupIv;
    TextView mDisplayTalkHangupTv;
    LinearLayout mDisplayTalkTalkLl;
    ImageView mDisplayTalkTalkIv;
    TextView mDisplayTalkTalkTv;
    List<View> mPtzLessList;
    List<View> mPtzAddList;
    List<ImageView> mPtzLessIvList;
    List<ImageView> mPtzAddIvList;
    List<FrameLayout> mPtzActionFlList;
    List<ImageView> mPtzActionIvList;

    /** Shows one bottom panel and hides another. */
    static void swap(View show, View hide) {
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
    }

    void onClickBack(View view) {
        finish();
    }

    /** The play icon over a stopped picture. */
    void onClickPlayState(View view) {
        mDisplayPlayStateIv.setVisibility(View.GONE);
    }

    void onClickTalk(View view) {
        swap(mDisplayTalkLl, mDisplayBottomActionLl);
    }

    void onClickHangup(View view) {
        swap(mDisplayBottomActionLl, mDisplayTalkLl);
    }

    /** Switches the PTZ between slow and fast. */
    void onClickPtzSpeed(View view) {
        mPtzSpeedFl.setSelected(!mPtzSpeedFl.isSelected());
    }

    /** Starts or stops the PTZ cruise. */
    void onClickPtzCruise(View view) {
        mDisplayPtzCruiseIv.setSelected(!mDisplayPtzCruiseIv.isSelected());
    }
}
