package com.app.jagles.sdk.activity.add;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.jagles.sdk.widget.CircleProgressBar;

/** The first screen that showed the device being connected (ConnectDeviceV2Activity now does it). */
public class ConnectDeviceActivity extends AppCompatActivity {
    TextView mCommonTitleTv;
    CircleProgressBar mProgressCp;
    TextView mPrompt1Tv;
    TextView mPrompt2Tv;
    TextView mPrompt3Tv;

    /** The last prompt offers to stop waiting. */
    void onPromptClicked() {
        finish();
    }
}
