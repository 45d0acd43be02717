// Stand-in for com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P (Tuya camera SDK): the P2P session with a
// camera or doorbell, only the members that the app's DeviceTuya calls. CameraP2P is the stand-in's camera.
package com.tuya.smart.camera.ipccamerasdk.p2p;

import android.content.Context;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OnP2PCameraListener;
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack;

public interface ICameraP2P {
    void createDevice(OperationDelegateCallBack callBack);
    void connect(OperationDelegateCallBack callBack);
    void disconnect(OperationDelegateCallBack callBack);
    void generateCameraView(Object view);
    void registorOnP2PCameraListener(OnP2PCameraListener listener);
    void removeOnP2PCameraListener();
    void startPreview(int clarity, OperationDelegateCallBack callBack);
    void stopPreview(OperationDelegateCallBack callBack);
    /** Plays back from playTime (seconds) within startTime..endTime. */
    void startPlayBack(int startTime, int endTime, int playTime, OperationDelegateCallBack callBack);
    void pausePlayBack(OperationDelegateCallBack callBack);
    void resumePlayBack(OperationDelegateCallBack callBack);
    void stopPlayBack(OperationDelegateCallBack callBack);
    /** Answers a JSON {"items":[{"startTime":s,"endTime":e}]} of the day's recordings. */
    void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack callBack);
    void snapshot(String directory, Context context, OperationDelegateCallBack callBack);
    void setMute(int mute, OperationDelegateCallBack callBack);
    void startAudioTalk(OperationDelegateCallBack callBack);
    void stopAudioTalk(OperationDelegateCallBack callBack);
    void sendAudioTalkData(byte[] data, int length);
}
