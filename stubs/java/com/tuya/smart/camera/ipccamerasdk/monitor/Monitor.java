// Stand-in for com.tuya.smart.camera.ipccamerasdk.monitor.Monitor (Tuya camera SDK): the view that shows a
// camera's video. Here it keeps the last frame size that the camera reported.
package com.tuya.smart.camera.ipccamerasdk.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View {
    public int frameWidth, frameHeight;

    public Monitor(Context context) { super(context); }
    public Monitor(Context context, AttributeSet attrs) { super(context, attrs); }
}
