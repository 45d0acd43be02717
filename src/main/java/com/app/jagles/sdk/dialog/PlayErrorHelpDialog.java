package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

/** Tells what can be done when a video does not play: up to 13 tips and an OK. */
public class PlayErrorHelpDialog extends CommonDialog {
    TextView mConfirm;
    List<TextView> mTipView;

    public PlayErrorHelpDialog(Context context) {
        super(context);
    }

    void confirm() {
        dismiss();
    }
}
