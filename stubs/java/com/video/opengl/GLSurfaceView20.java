// Stand-in for the FunSDK's native-backed GL video surface (com.video.opengl.GLSurfaceView20): keeps the zoom state its subclasses move;
// the simulated devices send no picture, so it draws nothing.
package com.video.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLSurfaceView20 extends GLSurfaceView {
    protected float bitmapScale = 1f;
    protected int mStartX, mStartY, mScaleBitmapW, mScaleBitmapH;
    protected float mTargetX, mTargetY;
    protected boolean IS_TOP, IS_BOTTOM, IS_LEFT, IS_RIGHT;

    public GLSurfaceView20(Context context) { super(context); }

    public GLSurfaceView20(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Back to the whole picture. */
    protected void resetScaleInfo() {
        bitmapScale = 1f;
        mStartX = mStartY = 0;
        mScaleBitmapW = getWidth();
        mScaleBitmapH = getHeight();
        IS_TOP = IS_BOTTOM = IS_LEFT = IS_RIGHT = false;
    }
}
