package com.example.playvideodemo.data;

import com.example.playvideodemo.widget.OpenGLSurfaceView;

/**
 * A channel and the view it is shown in.
 */
public class PlayVideoData {
    private final int channel;
    private final OpenGLSurfaceView view;

    public PlayVideoData(int channel, OpenGLSurfaceView view) {
        this.channel = channel;
        this.view = view;
    }

    public int getChannel() {
        return channel;
    }

    public OpenGLSurfaceView getView() {
        return view;
    }
}
