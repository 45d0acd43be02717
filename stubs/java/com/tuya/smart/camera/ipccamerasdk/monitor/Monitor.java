// Stand-in for com.tuya.smart.camera.ipccamerasdk.monitor.Monitor (Tuya camera SDK): the view that shows a
// camera's video; the frames go to the session's listener, so it draws nothing.
package com.tuya.smart.camera.ipccamerasdk.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View {
    public Monitor(Context context) { super(context); }
    public Monitor(Context context, AttributeSet attrs) { super(context, attrs); }
}
