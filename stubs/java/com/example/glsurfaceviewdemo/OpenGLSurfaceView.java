// Stand-in for the RS SDK's GL video view (com.example.glsurfaceviewdemo.OpenGLSurfaceView), drawn by its native library:
// keeps the session it shows; the simulated devices send no picture.
package com.example.glsurfaceviewdemo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class OpenGLSurfaceView extends GLSurfaceView {
    private long mPreviewId;
    private float mScale = 1f;

    public OpenGLSurfaceView(Context context) { super(context); }

    public OpenGLSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void SetPreviewID(long id) { mPreviewId = id; mScale = 1f; }

    public long getPreviewID() { return mPreviewId; }

    public boolean isNotScaled() { return mScale < 1.001f; }

    public void setScale(float scale) { mScale = scale; }
}
