package com.app.jagles.sdk.activity;

import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jagles.sdk.activity.base.BasePlayActivityV2;
import com.app.jagles.sdk.dialog.PlayErrorHelpDialog;
import com.app.jagles.sdk.dialog.TimeLineSeekPopupWindow;
import com.app.jagles.sdk.widget.DateTimeBarView;
import com.app.jagles.sdk.widget.JARecyclerView;
import com.app.jagles.sdk.widget.JARemoteSensorV2;
import com.app.jagles.sdk.widget.ScreenshotNotifyView;

import java.util.Calendar;

/**
 * The SDK's second video screen: the picture with its floating status, the function lists, the PTZ panel and the
 * playback of a day.
 */
public abstract class CommonDisplayActivityV2 extends BasePlayActivityV2 {
    FrameLayout mTitleBgFl;
    TextView mTitleTv;
    ImageView mCommonTitleBackIv;
    ImageView mSettingsIv;
    FrameLayout mDisplayAreaFl;
    ImageView mDisplayFloatSnapshotThumbIv;
    View mDisplayFloatRecordStatusV;
    TextView mDisplayFloatRecordStatusTv;
    LinearLayout mDisplayFloatRecordStatusLl;
    ImageView mDisplayFloatVoiceStatusIv;
    TextView mDisplayFloatVoiceStatusTv;
    LinearLayout mDisplayFloatVoiceStatusLl;
    TextView mDisplayFloatPageTv;
    LinearLayout mDisplayFloatPageLl;
    TextView mDisplayFloatNetworkTv;
    ImageView mDisplayFloatNetworkIv;
    LinearLayout mDisplayFloatNetworkLl;
    ImageView mDisplayFloatCruiseIv;
    ImageView mDisplayFloatFullScreenIv;
    ImageView mDisplayFloatPlayIv;
    FrameLayout mDisplayFloatFl;
    JARecyclerView mDisplayFunctionControlRv;
    FrameLayout mDisplayFunctionControl2Fl;
    JARecyclerView mDisplayFunctionControl2Rv;
    FrameLayout mDisplayFunctionTalkFl;
    JARecyclerView mDisplayFunctionTalkRv;
    FrameLayout mDisplayPtzControlFl;
    ImageView mDisplayPtzControlIv;
    JARecyclerView mDisplayPtzControlRv;
    JARecyclerView mDisplayPtzControl2Rv;
    JARemoteSensorV2 mDisplayPtzControlSensorV;
    FrameLayout mDisplayFunctionPtzPresetFl;
    ImageView mDisplayPtzAdjustZoomDecIv;
    TextView mDisplayPtzAdjustZoomTv;
    ImageView mDisplayPtzAdjustZoomSubIv;
    ImageView mDisplayPtzAdjustFocusDecIv;
    TextView mDisplayPtzAdjustFocusTv;
    ImageView mDisplayPtzAdjustFocusSubIv;
    ScrollView mDisplayPtzAdjustFl;
    ImageView mDisplayPtzAdjustScaleDecIv;
    TextView mDisplayPtzAdjustScaleTv;
    ImageView mDisplayPtzAdjustScaleSubIv;
    FrameLayout mDisplayFunctionMediaFl;
    JARecyclerView mDisplayFunctionControl3Rv;
    LinearLayout mDisplayFunctionControlLl;
    ImageView mDisplayFunctionPlaybackPreviousIv;
    ImageView mDisplayFunctionPlaybackDateIv;
    TextView mDisplayFunctionPlaybackTimeTv;
    TextView mDisplayFunctionPlaybackRecordTimeTv;
    ImageView mDisplayFunctionPlaybackNextIv;
    LinearLayout mDisplayFunctionPlaybackTimeLl;
    DateTimeBarView mDisplayFunctionPlaybackTimeBarV;
    ImageView mDisplayFunctionPlaybackSeekerIv;
    LinearLayout mDisplayFunctionPlaybackFl;
    FrameLayout mDisplayFunctionControlLandFl;
    JARecyclerView mDisplayFunctionControlLandMainRv;
    JARecyclerView mDisplayFunctionControlLandPlaybackRv;
    JARemoteSensorV2 mDisplayFunctionPTZControlLandSensorV;
    ScreenshotNotifyView mScreenshotNotifyView;
    LinearLayout mDisplayFloatTalkStatusLl;
    ImageView mDisplayFloatTalkStatusIv;
    TextView mDisplayFloatTalkStatusTv;
    FrameLayout mDisplayFloatPlayErrorLl;
    TextView mDisplayFloatPlayErrorTv;
    TextView mDisplayFloatErrorBtn;
    TextView mDisplayFloatBadNetworkTv;
    LinearLayout mDisplayFloatReplayLl;
    TextView mDisplayFloatReplayTv;
    private final Calendar mPlaybackDay = Calendar.getInstance();
    private TimeLineSeekPopupWindow mTimeLineSeekPopup;

    void onBackClicked(View view) {
        finish();
    }

    /** Starts or stops the PTZ cruise. */
    void onCruiseClicked() {
        mDisplayFloatCruiseIv.setSelected(!mDisplayFloatCruiseIv.isSelected());
    }

    void onFullScreenClicked() {
        boolean landscape = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Pauses or resumes the picture. */
    void onPlayClicked(View view) {
        view.setSelected(!view.isSelected());
    }

    void onPlayErrorHelp() {
        new PlayErrorHelpDialog(this).show();
    }

    /** The screenshot's thumbnail was tapped: it goes away. */
    void onScreenshotClick() {
        mScreenshotNotifyView.setVisibility(View.GONE);
    }

    void onDateClicked(View view) {
        new DatePickerDialog(this, (picker, year, month, day) -> {
            mPlaybackDay.set(year, month, day);
            showPlaybackDay();
        }, mPlaybackDay.get(Calendar.YEAR), mPlaybackDay.get(Calendar.MONTH), mPlaybackDay.get(Calendar.DAY_OF_MONTH)).show();
    }

    void onPreviousDayClicked(View view) {
        mPlaybackDay.add(Calendar.DAY_OF_MONTH, -1);
        showPlaybackDay();
    }

    void onNextDayClicked(View view) {
        mPlaybackDay.add(Calendar.DAY_OF_MONTH, 1);
        showPlaybackDay();
    }

    private void showPlaybackDay() {
        mDisplayFunctionPlaybackTimeTv.setText(DateFormat.getDateFormat(this).format(mPlaybackDay.getTime()));
    }

    void onTimebarSeekerClicked(View view) {
        if (mTimeLineSeekPopup == null) mTimeLineSeekPopup = new TimeLineSeekPopupWindow(this);
        mTimeLineSeekPopup.show(view, 0);
    }
}
