package com.app.jagles.sdk.activity;

import android.view.View;
import android.widget.FrameLayout;

/** The second video screen for a group of channels. */
public class GroupDisplayActivityV2 extends CommonDisplayActivityV2 {
    FrameLayout mSettingsFl;

    void onClickMoreMenu(View view) {
        openOptionsMenu();
    }
}
