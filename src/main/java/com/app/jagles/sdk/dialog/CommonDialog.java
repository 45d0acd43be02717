package com.app.jagles.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** Base of the SDK's dialogs: no title bar, keeps its context for resources. */
public class CommonDialog extends Dialog {
    protected Context mContext;

    public CommonDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
