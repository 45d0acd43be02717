package com.app.jagles.sdk.activity;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jagles.sdk.dialog.PresetPositionDialog;
import com.app.jagles.sdk.dialog.TimeLineSeekPopupWindow;

import java.io.File;
import java.util.Calendar;

/** The video screen of a group of channels: split modes, pages, screenshot, recording, playback of a day. */
public class GroupDisplayActivity extends BaseDisplayActivity {
    FrameLayout mSettingsFl;
    ImageView mSettingsIv;
    FrameLayout mTimeDateFl;
    LinearLayout mModeSelectModeLl;
    ImageView mModeSelectModeIv;
    FrameLayout mDisplayPageFl;
    TextView mDisplayPageTv;
    LinearLayout mActionScreenshotLl;
    ImageView mActionScreenshotIv;
    TextView mActionScreenshotTv;
    LinearLayout mActionRecordLl;
    ImageView mActionRecordIv;
    TextView mActionRecordTv;
    LinearLayout mActionPlaybackLl;
    ImageView mActionPlaybackIv;
    TextView mActionPlaybackTv;
    LinearLayout mActionFourLl;
    private final Calendar mPlaybackDay = Calendar.getInstance();
    private TimeLineSeekPopupWindow mTimeLineSeekPopup;

    private String mediaPath(String extension) {
        return new File(getExternalFilesDir(null), System.currentTimeMillis() + extension).getPath();
    }

    void onClickTimeLineSeek(View view) {
        if (mTimeLineSeekPopup == null) mTimeLineSeekPopup = new TimeLineSeekPopupWindow(this);
        mTimeLineSeekPopup.show(view, 0);
    }

    /** Switches between one channel and the split of the group. */
    void onClickModeSelectSplit(View view) {
        mModeSelectModeIv.setSelected(!mModeSelectModeIv.isSelected());
        mJAGlDisplay.setSplit(mModeSelectModeIv.isSelected() ? 1 : 4);
    }

    /** Screenshot. */
    void onClickOne(View view) {
        mJAGlDisplay.captureImageByIndex(mediaPath(".jpg"), 0, 0);
    }

    /** Starts or stops recording. */
    void onClickTwo(View view) {
        if (!mActionRecordIv.isSelected()) {
            mActionRecordIv.setSelected(mJAGlDisplay.startScreenChannelRecord(mediaPath(".mp4"), 0));
        } else {
            mJAGlDisplay.stopScreenChannelRecord(0);
            mActionRecordIv.setSelected(false);
        }
    }

    void onClickPlayBack(View view) {
        swap(mTimeBarLl, mDisplayBottomActionLl);
        showPlaybackDay();
    }

    void onClickTimeBack(View view) {
        swap(mDisplayBottomActionLl, mTimeBarLl);
    }

    void onClickPreviousDay() {
        mPlaybackDay.add(Calendar.DAY_OF_MONTH, -1);
        showPlaybackDay();
    }

    void onClickNextDay() {
        mPlaybackDay.add(Calendar.DAY_OF_MONTH, 1);
        showPlaybackDay();
    }

    private void showPlaybackDay() {
        mDisplayCurrentTimeTv.setText(DateFormat.getDateFormat(this).format(mPlaybackDay.getTime()));
    }

    void onClickCloud(View view) {
        swap(mDisplayPtzLl, mDisplayBottomActionLl);
    }

    void onClickCloudBack(View view) {
        swap(mDisplayBottomActionLl, mDisplayPtzLl);
    }

    void onClickPresetPosition(View view) {
        new PresetPositionDialog(this).show();
    }
}
