package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Asks what to do with a PTZ preset position; each of its buttons closes it. */
public class PresetPositionDialog extends CommonDialog {
    FrameLayout mCancelFl;
    TextView mTitleTv;
    Button mLeftBtn;
    Button mRightBtn;
    Button mMiddleBtn;
    TextView mControlTv;
    EditText mControlEdt;

    public PresetPositionDialog(Context context) {
        super(context);
    }

    void onClickCancelFl(View view) {
        dismiss();
    }

    void onClickLeftBtn(View view) {
        dismiss();
    }

    void onClickRightBtn(View view) {
        dismiss();
    }

    void onClickMiddleBtn(View view) {
        dismiss();
    }
}
