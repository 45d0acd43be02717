package com.app.jagles.connect.listener.osd;

/**
 * Told of every frame shown: time is the frame's time in milliseconds.
 */
public abstract class FrameResultAbs {
    public abstract void onFrameResultCallBack(int frameSequence, int frameLength, long frameSpan, int frameIndex, int frameType, long time);
}
