// Stand-in for com.tuya.smart.camera.camerasdk.typlayer.callback.OnP2PCameraListener (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.camera.camerasdk.typlayer.callback;

import java.nio.ByteBuffer;

public interface OnP2PCameraListener {
    void receiveFrameDataForMediaCodec(int camera, byte[] frame, int width, int height, byte[] info, boolean keyFrame, int codec);
    void onReceiveFrameYUVData(int sessionId, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, int frameRate,
                               int isKeyFrame, long timestamp, long progress, long duration, Object camera);
    void onSessionStatusChanged(Object camera, int sessionId, int sessionStatus);
    void onReceiveSpeakerEchoData(ByteBuffer pcm, int sampleRate);
}
