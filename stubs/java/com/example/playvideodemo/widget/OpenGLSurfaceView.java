// Stand-in for the playvideodemo SDK's GL video view (com.example.playvideodemo.widget.OpenGLSurfaceView), drawn by its native library;
// no device of the simulated ones uses this SDK, so it shows nothing.
package com.example.playvideodemo.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class OpenGLSurfaceView extends GLSurfaceView {
    public OpenGLSurfaceView(Context context) { super(context); }

    public OpenGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }
}
