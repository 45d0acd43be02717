/*
 * Wraps a native device library: the static block loads four native libraries, the native methods
 * are the entry points into them, and the class keeps a Java-side registry that maps a key (an IP
 * address or a device id) to a numeric dvrId. Each registry entry also carries a list of
 * channel/view pairs. loginDevice gets an id from getDvrId and then calls the native login;
 * logoutDevice calls the native logout and then drops the entry. Native code calls back into the
 * static update, requestRender and write, which forward to one DataObserver and one AudioPlayer
 * shared by every instance.
 */
package com.example.playvideodemo.api;

import android.util.Log;

import com.example.playvideodemo.data.AudioPlayer;
import com.example.playvideodemo.data.DataObserver;
import com.example.playvideodemo.data.DevStatRptData;
import com.example.playvideodemo.data.DeviceInfo;
import com.example.playvideodemo.data.LoginRsp;
import com.example.playvideodemo.data.PlayVideoData;
import com.example.playvideodemo.data.RemoteChnStatusRptData;
import com.example.playvideodemo.data.SearchChannelObject;
import com.example.playvideodemo.widget.OpenGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class SCDevice {
    /**
     * Per-instance registry whose ids stay distinct, because getDvrId either reuses an entry's id
     * or picks the smallest id not yet present.
     */
    private final List<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
    /**
     * Static, so one observer serves every instance and every native callback.
     */
    private static DataObserver mDataObserver = null;
    /**
     * Built by the first constructor and then shared; the static write callback feeds it.
     */
    private static AudioPlayer audioPlayer = null;

    static {
        // Runs once when the class is initialized, before any native method here can be called; a
        // missing library throws UnsatisfiedLinkError and the class fails to load.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("P2PTunnelAPIs");
        System.loadLibrary("t2u");
        System.loadLibrary("RSIOSNet");
    }

    public SCDevice() {
        // Only the first construction builds the player, so its writer thread is started once.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }
    }

    /**
     * Replaces the observer for all instances, and the last call wins; passing null makes update
     * and requestRender do nothing.
     */
    public void setDataUpdater(DataObserver dataObserver) {
        // 注册视频UI接口回调
        mDataObserver = dataObserver;
    }

    /**
     * SO中回调回来的方法
     */
    public static void update(int handle, int channel, int x, int y, int flag) {
        // A call that arrives before an observer is registered is dropped, not queued.
        if (mDataObserver != null) {
            // 回调视频UI接口
            mDataObserver.ViewInfoUpdate(handle, channel, x, y, flag);
        }
    }

    /**
     * Forwards to viewUpdate and, like update, does nothing while no observer is set.
     */
    public static void requestRender(int handle, int channel) {
        if (mDataObserver != null) {
            mDataObserver.viewUpdate(handle, channel);
        }
    }

    /**
     * Hands the buffer to the shared player, which starts the track if it is not playing and
     * queues the buffer; nothing is played before the first SCDevice exists.
     */
    public static void write(byte[] voiceData, int len, int whichdvr) {
        if (audioPlayer != null) {
            audioPlayer.write(voiceData);
        }
    }

    public int loginDevice(String deviceIpAddr, String devicePort, String loginUserName, String loginPassword, String deviceId, int protocol, int engMode) {
        // The native login receives these four strings in this order: address, port, user,
        // password.
        final String[] loginInfo = {deviceIpAddr, devicePort, loginUserName, loginPassword};
        int dvrId;
        Log.i("loginDevice***", "deviceIpAddr=" + deviceIpAddr +
        		" devicePort=" + devicePort +
        		" loginUserName=" + loginUserName + 
        		" type=" + protocol);
        // The null check runs before getDvrId, so rejected arguments never add a registry entry.
        if (loginInfo[0] == null || loginInfo[1] == null || loginInfo[2] == null || loginInfo[3] == null) {
            throw new NullPointerException();
        }

        // deviceId must not be null. An empty deviceId makes the address the registry key;
        // otherwise the device id is the key and is stored in the entry's ip slot.
        if (deviceId.equals("")) {
            dvrId = getDvrId(deviceIpAddr);
        } else {
            dvrId = getDvrId(deviceId);
        }
        // 调SO层的登录接口
        int status = login(loginInfo, dvrId, protocol, engMode);
        // The native status is passed back unchanged, and the entry added by getDvrId stays even
        // when that status reports failure; only logoutDevice removes it.
        return status;
    }

    /**
     * Returns a 1-based id. A key already in the list gets its stored id; a new key is appended
     * with the smallest id not in use. Example: with ids 1 and 3 in use, a new key gets 2.
     */
    public int getDvrId(String deviceIpAddr) {
        int dvrId = 1;
        // The free id is computed before the key lookup and is used only when the key turns out to
        // be new.
        while (getDeviceInfo(dvrId) != null) {
            dvrId++;
        }
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            // Matches against the stored ip field, which holds whichever key created the entry, an
            // address or a device id.
            if (deviceInfo.getIp().equals(deviceIpAddr)) {
                dvrId = deviceInfo.getDvrId();
                return dvrId;
            }
        }
        mDeviceInfoList.add(new DeviceInfo(dvrId, deviceIpAddr));
        Log.i("getDvrId", "ip==============" + deviceIpAddr + " size=" + dvrId);
        return dvrId;
    }

    public int logoutDevice(int dvrId) {
        // JNI调SO层接口进行登出
        loginOut(dvrId);
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            // Removes only the first match. The break also stops the loop before it reads past the
            // now shorter list. The freed id becomes a candidate again for getDvrId.
            if (mDeviceInfoList.get(i).getDvrId() == dvrId) {
                mDeviceInfoList.remove(i);
                break;
            }
        }
        // Always 1, whatever loginOut returned and whether or not an entry was found.
        return 1;
    }

    /**
     * Linear scan by key that returns the first match, or null when there is none.
     */
    public DeviceInfo getDeviceInfo(String deviceIpAddr) {
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getIp().equals(deviceIpAddr)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * The same scan by numeric id; getDvrId probes it to find the lowest id not in use.
     */
    public DeviceInfo getDeviceInfo(int dvrId) {
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == dvrId) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * An unknown id changes nothing. If the channel is already listed, the method returns early
     * and the original view is kept instead of the new one.
     */
    public void addPlayVideoData(int dvrId, int channel, OpenGLSurfaceView view) {
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == dvrId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                final int vsize = playVideoDataList.size();
                for (int j = 0; j < vsize; j++) {
                    if (playVideoDataList.get(j).getChannel() == channel) {
                        return;
                    }
                }
                playVideoDataList.add(new PlayVideoData(channel, view));
            }
        }
    }

    /**
     * Removes the first pair for the channel; an unknown id or channel leaves the registry
     * unchanged.
     */
    public void removePlayVideoData(int dvrId, int channel) {
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == dvrId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                final int vsize = playVideoDataList.size();
                for (int j = 0; j < vsize; j++) {
                    if (playVideoDataList.get(j).getChannel() == channel) {
                        playVideoDataList.remove(j);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Returns null when either the id or the channel is not registered.
     */
    public PlayVideoData getPlayVideoData(int dvrId, int channel) {
        final int size = mDeviceInfoList.size();
        for (int i = 0; i < size; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == dvrId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                final int vsize = playVideoDataList.size();
                for (int j = 0; j < vsize; j++) {
                    PlayVideoData playVideoData = playVideoDataList.get(j);
                    if (playVideoData.getChannel() == channel) {
                        return playVideoData;
                    }
                }
            }
        }
        return null;
    }

    // JNI调SO层接口进行登录
    public native int login(String[] loginInfo, int dvrId, int protocol, int engMode);
    // JNI调SO层接口进行登出接口
    public native int loginOut(int dvrId);
    // JNI调SO层接口进行销毁
    private native void destroy();
    /**
     * Only calls the native destroy; the registry, the observer and the audio player are left as
     * they are.
     */
    public void destroyAll() {
        destroy();
    }
    // JNI调SO层接口获取通道数
    public native int getChannelNum(int dvrId);

    public native LoginRsp getLoginRsp(int dvrId);

    public native DevStatRptData getOneChannelStatus(int channel);

    public native ArrayList<RemoteChnStatusRptData> getChanneslStatus(int channel, int channelNum);

    public native int initChanneslStatus(int dvrId, int channelNum);

    public native int init();

    public native int ptzControl(int dvrId, int channel, int ptzOrder, int arg1, int arg2, int stop);

    public native void startDualTalk(int dvrId);

    public native void stopDualTalk(int dvrId);

    public native int liveStart(int dvrId, int channel, int mainSub);

    public native int liveStop(int dvrId,int channel);

    public native int liveMute(int dvrId,int channel,int mute);

    public native int snapshot(int dvrId,int channel, String filePath);

    public native int localStart(String filePath);

    public native int localStop();

    public native int initP2P(String ip, int port);

    public native void releaseP2P(int dvrId);

    public native int render(int dvrId,int channel);

    /**
     * Takes one date and two times of day; the second time has no date of its own.
     */
    public native int playStart(int dvrId, int channel, int year1, int month1, int day1, int hour1, int minute1, int second1, int hour2, int minute2, int second2, boolean isFrmIFrm);

    public native long getPlayTime(int dvrId, int channel);

    public native void playFF(int dvrId, int channel, int multiple);

    public native int playStop(int dvrId, int channel, boolean all);

    public native int searchDay(int dvrId, int channel, int year, int month, int day, int regionSize);

    public native SearchChannelObject[] searchDayDetail(int dvrId, int channel);

    public native int searchMonth(int dvrId, int channel, int year);

    /**
     * Here the date comes after the two time triples, unlike the parameter order of playStart.
     */
    public native int playSeek(int dvrId, int channel, int hour1, int minute1, int second1, int hour2, int minute2, int second2, int year, int month, int day, boolean isFrmIFrm);

    public native void playMute(int dvrId, int channel, int mute);

    public native long getPlayTimeSync();

    public native int startPlaySync();

    public native int stopPlaySync(boolean all);

    public native void playFFSync(int multiple);

    public native int playPauseSync();

    public native int playResumeSync();

    public native void opengl2Init();

    public native void sendRecordData(byte[] recordData, int recordDataSize, int dvrId);

    /**
     * Empties the shared queue and stops the track; a later write restarts playback, because
     * AudioPlayer.write calls play first.
     */
    public void audioStop() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }
}
