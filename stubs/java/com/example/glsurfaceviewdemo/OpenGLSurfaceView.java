// Stand-in for the RS SDK's GL video view (com.example.glsurfaceviewdemo.OpenGLSurfaceView), drawn by its native library:
// the simulated devices send no picture, so it shows nothing and is never zoomed.
package com.example.glsurfaceviewdemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class OpenGLSurfaceView extends GLSurfaceView {
    public OpenGLSurfaceView(Context context) { super(context); }

    public OpenGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void SetPreviewID(long id) {}

    public boolean isNotScaled() { return true; }
}
