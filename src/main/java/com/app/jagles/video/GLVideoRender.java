package com.app.jagles.video;

/**
 * The renderer of a JAGLDisplay; mFirstFrameListener hears when a stream shows its first frame.
 */
public class GLVideoRender {
    public interface OnRenderFrameListener {
        void firstFramePlayed(int width, int height);
    }

    public OnRenderFrameListener mFirstFrameListener;
}
