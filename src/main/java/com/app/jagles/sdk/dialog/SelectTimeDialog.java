package com.app.jagles.sdk.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.app.jagles.sdk.widget.SampleTextPickerView;

/** Picks a time on three wheels; cancel and next close it. */
public class SelectTimeDialog extends CommonDialog {
    TextView titleTv;
    SampleTextPickerView timerFirstStpv;
    SampleTextPickerView timerSecondStpv;
    SampleTextPickerView timerThreeStpv;
    TextView cancelTv;
    TextView nextTv;

    public SelectTimeDialog(Context context) {
        super(context);
    }

    void onCancel(View view) {
        dismiss();
    }

    void onViewClicked(View view) {
        dismiss();
    }
}
