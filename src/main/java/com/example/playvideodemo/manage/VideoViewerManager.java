/*
 * Wraps one SCDevice SDK object for login, P2P, live preview, recorded playback, searches,
 * snapshots and talk, and turns the SDK's callbacks into Handler messages for the UI. The
 * constructor creates and initializes the SDK object and registers this manager as its
 * DataObserver, so viewUpdate and ViewInfoUpdate run when the SDK reports events; each event
 * becomes a Message whose what code names it, with device id and channel in the arg fields or in a
 * Bundle. Play and stop calls pair a view registration with opening or closing a stream. For
 * devices whose type decodes to 1, getChanneslStatus caches per-channel status in chnStatusList
 * and builds devAbility, where each device flag is set if any channel has it; getOneChannelStatus
 * patches one cached channel and rebuilds, and getChannelsStatusStr reads the result.
 */
package com.example.playvideodemo.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.playvideodemo.api.SCDevice;
import com.example.playvideodemo.data.ChannelAbility;
import com.example.playvideodemo.data.DataObserver;
import com.example.playvideodemo.data.DevAbility;
import com.example.playvideodemo.data.DevChnInfoData;
import com.example.playvideodemo.data.DevStatRptData;
import com.example.playvideodemo.data.DeviceInfo;
import com.example.playvideodemo.data.LoginRsp;
import com.example.playvideodemo.data.PlayInfo;
import com.example.playvideodemo.data.PlayVideoData;
import com.example.playvideodemo.data.RemoteChnStatusRptData;
import com.example.playvideodemo.data.SearchChannelObject;
import com.example.playvideodemo.widget.OpenGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Title：VideoViewerManager
 * Desc：逻辑控制类(调用SDK相关接口的管理类)
 */
public class VideoViewerManager implements DataObserver {
    private static final String TAG = "VideoViewerManager";
    /**
     * Target of the event messages built in the callbacks below.
     */
    private final Handler mHandler;
    private SCDevice mScDevice;//sdk管理播放的类
    /**
     * Replaced by a new object on every rebuild; it stays null until getChanneslStatus or
     * getOneChannelStatus gets past its device-type check, and getChannelsStatusStr reads it.
     */
    private DevAbility devAbility;//设备能力信息
    /**
     * Last channel list fetched by getChanneslStatus for a type-1 device; getOneChannelStatus
     * indexes it by channel number and edits entries in place.
     */
    private final ArrayList<RemoteChnStatusRptData> chnStatusList = new ArrayList<>();

    public VideoViewerManager(Handler mHandler) {
        this.mHandler = mHandler;
        // The field has no initializer, so this check is always true and every new manager creates
        // and owns its own SDK object.
        if(mScDevice == null){
            //init SDK 初始化SDK
            mScDevice = new SCDevice();
            mScDevice.init();
            // Registered after init, so SDK events are delivered to viewUpdate and ViewInfoUpdate
            // of this manager.
            mScDevice.setDataUpdater(this);
        }
    }

    // 登陆对应设备，返回一个登陆句柄
    public int login(String ipOrDomain, String port, String username,
                     String password, String mac, int channel, int wait) {
        // The returned handle is the dvrId the other calls take; the login outcome also arrives
        // later through ViewInfoUpdate type 0 as message 5 or 9.
        return mScDevice.loginDevice(ipOrDomain, port, username, password, mac, channel, wait);
    }

    // 注销登陆句柄
    public int logout(int dvrId) {
        return mScDevice.logoutDevice(dvrId);
    }

    // 初始化P2P服务
    public void initP2P() {
        // Starts three P2P services by numeric id, each with an empty first argument; releaseP2P
        // stops the same three ids.
        mScDevice.initP2P("", 3);
        mScDevice.initP2P("", 4);
        mScDevice.initP2P("", 5);
    }

    // 关闭P2P服务
    public void releaseP2P() {
        // Releases the three ids that initP2P started, in a different order.
        mScDevice.releaseP2P(3);
        mScDevice.releaseP2P(5);
        mScDevice.releaseP2P(4);
    }

    public int playVideo(int dvrId, int channel, int levelId, OpenGLSurfaceView glSurfaceView) {
        // The view is registered for this dvrId/channel pair before the stream is opened; the open
        // result comes back as message 15 or 16 from processPreviewAction.
        mScDevice.addPlayVideoData(dvrId, channel, glSurfaceView);
        return mScDevice.liveStart(dvrId, channel, levelId);// 根据dvrId和channel通道打开码流
    }
    /***
     * 设置实时预览静音
     */
    public int liveMute(int dvrId, int channel, int bMute) {
        return mScDevice.liveMute(dvrId, channel, bMute);
    }

    // 根据视频id和通道号截取屏幕
    public int snapshot(int dvrId, int channel, String filePath) {
        return mScDevice.snapshot(dvrId, channel, filePath);
    }

    // 停止视频
    public int stopVideo(int dvrId, int channel) {
        // Reverse of playVideo: the view registration is removed first, then the live stream is
        // stopped.
        mScDevice.removePlayVideoData(dvrId, channel);
        return mScDevice.liveStop(dvrId, channel);
    }

    // 获取设备通道数
    public int getChannelNum(int dvrId) {
        return mScDevice.getChannelNum(dvrId);
    }

    // 获取设备句柄
    public int getDvrId(String mac) {
        return mScDevice.getDvrId(mac);
    }

    // 获取设备信息
    public DeviceInfo getDeviceInfo(String mac) {
        return mScDevice.getDeviceInfo(mac);
    }

    // 获取设备信息
    public DeviceInfo getDeviceInfo(int dvrId) {
        return mScDevice.getDeviceInfo(dvrId);
    }

    // 获取指定播放数据
    public PlayVideoData getPlayVideoData(int dvrId, int channel) {
        return mScDevice.getPlayVideoData(dvrId, channel);
    }

    // 开始播放录像
    public int playStart(int dvrId, int channel, int year, int month,
                         int day, int startHour, int startMin, int startSec, int endHour, int endMin,
                         int endSec, OpenGLSurfaceView glSurfaceView, boolean iscallBack) {
        // Same pattern as playVideo for recorded playback; the open result comes back as message
        // 26 or 27 from processPlayRecordAction.
        mScDevice.addPlayVideoData(dvrId, channel, glSurfaceView);
        return mScDevice.playStart(dvrId, channel, year, month, day, startHour, startMin, startSec, endHour,
                endMin, endSec, iscallBack);
    }

    // 停止播放录像
    public int playStop(int dvrId, int channel, boolean iscall) {
        // Reverse of playStart: registration removed, then playback stopped.
        mScDevice.removePlayVideoData(dvrId, channel);
        return mScDevice.playStop(dvrId, channel, iscall);
    }

    /***
     * 设置录像回放静音
     */
    public void playMute(int dvrId, int channel, int bMute) {
        mScDevice.playMute(dvrId, channel, bMute);
    }

    // 快进
    public void playFF(int dvrId, int channel, int FFCount) {
        mScDevice.playFF(dvrId, channel, FFCount);
    }

    /**
    *跳转播放
    */
    public int playSeek(int dvrId, int channel, int year, int month, int day, int startHour, int startMin, int startSec, int endHour, int endMin, int endSec, boolean iscallBack) {
        // Unlike playStart, this leaves the view registration for the pair unchanged.
        return mScDevice.playSeek(dvrId, channel, year, month, day, startHour, startMin, startSec, endHour, endMin, endSec, iscallBack);
    }

    public void searchMonth(int dvrId, int year, int month) {
        Log.i(TAG, "searchMonth*************** dvrId=" + dvrId + " year=" + year + " month=" + month);
        // Completion is reported through ViewInfoUpdate as message 213, with the result in arg1
        // and dvrId in arg2.
        mScDevice.searchMonth(dvrId, year, month);
    }

    public void searchDay(int dvrId, int year, int month, int day, int search) {
        // A fixed final argument of 3 is always passed; completion arrives as message 214 with
        // dvrId in arg1.
        mScDevice.searchDay(dvrId, year, month, day, search, 3);
    }

    public SearchChannelObject[] searchDayDetail(int dvrId, int channel) {
        return mScDevice.searchDayDetail(dvrId, channel);
    }

    public long getPlayTime(int dvrId, int channel) {
        return mScDevice.getPlayTime(dvrId, channel);
    }

    /**
     * =======================================
     * 以下是SDK的回调，我们主要就是接这些回调
     * =======================================
     **/
    // 底软的通道数或状态的变化通知
    @Override
    public void viewUpdate(int dvrId, int channel) {
        // Forwarded as message 109 with dvrId in arg1 and channel in arg2; with no handler the
        // event is dropped.
        if(mHandler != null){
            Message msg = mHandler.obtainMessage();
            msg.what = 109;
            msg.arg1 = dvrId;
            msg.arg2 = channel;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void ViewInfoUpdate(int msgType, int msgResult, int MsgId, int dvrId, int other) {
        Log.i(TAG, "ViewInfoUpdate*****type=" + msgType + "  data=" + msgResult + " reserve=" + MsgId + " dvrId="
                + dvrId + " channel=" + other);
        // msgType 0 is login, 1 live preview, 2 recorded playback; the search-done types are
        // compared before type 3.
        if (msgType == 0) {
            processLoginAction(msgType, msgResult, MsgId, dvrId, other);
        } else if (msgType == 1) {
            processPreviewAction(msgType, msgResult, MsgId, dvrId, other);
        } else if (msgType == 2) {
            processPlayRecordAction(msgType, msgResult, MsgId, dvrId, other);
        } else if (msgType == PlayInfo.NetMsgSearchMonthDone.getValue()) {
            // Note the argument order: arg1 holds the search result and arg2 the dvrId, the
            // reverse of message 214.
            Message msg = mHandler.obtainMessage();
            msg.what = 213;
            msg.arg1 = msgResult;
            msg.arg2 = dvrId;
            mHandler.sendMessage(msg);
        } else if (msgType == PlayInfo.NetMsgSearchDayDone.getValue()) {
            // Here arg1 holds the dvrId and arg2 the callback's last value.
            Message msg = mHandler.obtainMessage();
            msg.what = 214;
            msg.arg1 = dvrId;
            msg.arg2 = other;
            mHandler.sendMessage(msg);
        } else if (msgType == 3) {
            // Type 3 becomes message 1110 with the result in arg1 and dvrId in arg2.
            if(mHandler != null){
                Message msg = mHandler.obtainMessage();
                msg.what = 1110;
                msg.arg1 = msgResult;
                msg.arg2 = dvrId;
                mHandler.sendMessage(msg);
            }
        }
    }

    // 登陆回调的处理
    private void processLoginAction(int msgType, int msgResult, int MsgId, int dvrId, int other) {
        Message msg = mHandler.obtainMessage();
        // Success maps to 5 and failure to 9; any other result leaves what at 0 from obtainMessage
        // and the message is still sent.
        if (msgResult == PlayInfo.NetMsgLoginSuccess.getValue()) {
            msg.what = 5;
        } else if (msgResult == PlayInfo.NetMsgLoginFail.getValue()) {
            msg.what = 9;
        }
        // Receivers read the device and channel from the Bundle keys dvrId and channel, not from
        // arg1/arg2; the callback's last argument carries the channel.
        Bundle bundle = new Bundle();
        bundle.putInt("dvrId", dvrId);
        bundle.putInt("channel", other);
        msg.setData(bundle);
        if(mHandler != null){
            mHandler.sendMessage(msg);
        }

    }

    // 视频播放回调的处理
    private void processPreviewAction(int msgType, int msgResult, int MsgId, int dvrId, int other) {
        Message msg = mHandler.obtainMessage();
        // Open-stream success maps to 15 and failure to 16, with the same Bundle layout as the
        // login message.
        if (msgResult == PlayInfo.NetMsgPreviewOpenStreamSuccess.getValue()) {
            msg.what = 15;
        } else if (msgResult == PlayInfo.NetMsgPreviewOpenStreamFail.getValue()) {
            msg.what = 16;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("dvrId", dvrId);
        bundle.putInt("channel", other);
        msg.setData(bundle);
        if(mHandler != null){
            mHandler.sendMessage(msg);
        }
    }

    // 回放的处理
    private void processPlayRecordAction(int msgType, int msgResult, int MsgId, int dvrId, int other) {
        Message msg = mHandler.obtainMessage();
        // Recorded-playback success maps to 26 and failure to 27, again with dvrId and channel in
        // the Bundle.
        if (msgResult == PlayInfo.NetMsgRecordPlayOpenStreamSuccess.getValue()) {
            msg.what = 26;
        } else if (msgResult == PlayInfo.NetMsgRecordPlayOpenStreamFail.getValue()) {
            msg.what = 27;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("dvrId", dvrId);
        bundle.putInt("channel", other);
        msg.setData(bundle);
        if(mHandler != null){
            mHandler.sendMessage(msg);
        }

    }

    /**
     * 获取SDK设备对象
     */
    public SCDevice getmScDevice() {
        // Calls made through this object act on the same SDK state this manager uses.
        return mScDevice;
    }


    public void initChanneslStatus(int dvrId) {
        LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
        // Only devices whose type decodes to 1 are initialized, sized by the channel count from
        // the login response; a missing login response skips the call.
        if (loginRsp != null && getDeviceType(loginRsp.getDevType()) == 1) {
            mScDevice.initChanneslStatus(dvrId, loginRsp.getChannelNum());
        }
    }

    public void getChanneslStatus(int dvrId) {
        LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
        if (loginRsp == null) {
            return;
        }
        ArrayList<RemoteChnStatusRptData> list = mScDevice.getChanneslStatus(dvrId, loginRsp.getChannelNum());
        // A null list leaves chnStatusList and devAbility as they were; other device types also
        // return before the cache is touched.
        if (list != null && loginRsp != null) {
            int devType = getDeviceType(loginRsp.getDevType());
            if (devType != 1) {
                return;
            }

            // 获取所有通道的状态
            chnStatusList.clear();
            // An empty list leaves the cache cleared and yields a devAbility with no channels.
            if (list != null && list.size() > 0) {
                chnStatusList.addAll(list);
            }

            int channelNum = chnStatusList.size();
            // Rebuilt from scratch, so each device flag set below is the OR of that ability over
            // the channels in this list.
            devAbility = new DevAbility();// 设备自身信息结构体
            for (int i = 0; i < channelNum; i++) {
                RemoteChnStatusRptData data = chnStatusList.get(i);
                DevChnInfoData chnInfo = data.getChnInfo();
                Log.i(TAG, "getStructSize=" + chnInfo.getCurChnState() + " getAbilities=" + chnInfo.getAbilities());

                // Turns the ability mask into 32 '0'/'1' bytes, most significant bit first; for a
                // mask of 5 ("101") bits 0 and 2 are set, so main stream and snapshot below are
                // true and sub stream is false.
                byte bytes[] = int2Bytes(chnInfo.getAbilities());
                // 设备单个通道信息结构体
                ChannelAbility channelAbility = new ChannelAbility();
                // 通道状态
                if (chnInfo.getCurChnState() == 2) {
                    channelAbility.setStatus(true);
                } else {
                    channelAbility.setStatus(false);
                }
                if (devAbility.isStatus() != true && chnInfo.getCurChnState() == 2) {
                    devAbility.setStatus(true);
                }

                // 主码流
                channelAbility.setMainStreamAbility(checkOneChannelAbility(0, bytes));
                if (devAbility.isMainStreamAbility() != true && channelAbility.isMainStreamAbility() == true) {
                    devAbility.setMainStreamAbility(true);
                }

                // 副码流
                channelAbility.setSubStreamAbility(checkOneChannelAbility(1, bytes));
                if (devAbility.isSubStreamAbility() != true && channelAbility.isSubStreamAbility() == true) {
                    devAbility.setSubStreamAbility(true);
                }

                // 动态抓拍
                channelAbility.setSnapStreamAbility(checkOneChannelAbility(2, bytes));
                if (devAbility.isSnapStreamAbility() != true && channelAbility.isSnapStreamAbility() == true) {
                    devAbility.setSnapStreamAbility(true);
                }

                // OSD
                channelAbility.setOSDAbility(checkOneChannelAbility(3, bytes));
                if (devAbility.isOSDAbility() != true && channelAbility.isOSDAbility() == true) {
                    devAbility.setOSDAbility(true);
                }

                // 颜色
                channelAbility.setColorAbility(checkOneChannelAbility(4, bytes));
                if (devAbility.isColorAbility() != true && channelAbility.isColorAbility() == true) {
                    devAbility.setColorAbility(true);
                }

                // 时间
                channelAbility.setTimeAbility(checkOneChannelAbility(5, bytes));
                if (devAbility.isTimeAbility() != true && channelAbility.isTimeAbility() == true) {
                    devAbility.setTimeAbility(true);
                }

                // 遮挡
                channelAbility.setCoverAbility(checkOneChannelAbility(6, bytes));
                if (devAbility.isCoverAbility() != true && channelAbility.isCoverAbility() == true) {
                    devAbility.setCoverAbility(true);
                }

                // 移动侦测设置
                channelAbility.setMotionSetAbility(checkOneChannelAbility(7, bytes));
                if (devAbility.isMotionSetAbility() != true && channelAbility.isMotionSetAbility() == true) {
                    devAbility.setMotionSetAbility(true);
                }

                // 移动侦测区域
                channelAbility.setMotionAreaAbility(checkOneChannelAbility(8, bytes));
                if (devAbility.isMotionAreaAbility() != true && channelAbility.isMotionAreaAbility() == true) {
                    devAbility.setMotionAreaAbility(true);
                }

                // IO
                channelAbility.setIOAbility(checkOneChannelAbility(9, bytes));
                if (devAbility.isIOAbility() != true && channelAbility.isIOAbility() == true) {
                    devAbility.setIOAbility(true);
                }

                // 云台
                channelAbility.setPTZAbility(checkOneChannelAbility(10, bytes));
                if (devAbility.isPTZAbility() != true && channelAbility.isPTZAbility() == true) {
                    devAbility.setPTZAbility(true);
                }

                // 图像
                channelAbility.setImageAbility(checkOneChannelAbility(11, bytes));
                if (devAbility.isImageAbility() != true && channelAbility.isImageAbility() == true) {
                    devAbility.setImageAbility(true);
                }

                // TIIPC通道
                channelAbility.setTIIPCAbility(checkOneChannelAbility(12, bytes));
                if (devAbility.isTIIPCAbility() != true && channelAbility.isTIIPCAbility() == true) {
                    devAbility.setTIIPCAbility(true);
                }
                // Channels are appended in list order, so position i here matches chnStatusList
                // index i.
                devAbility.getChnAbilityList().add(channelAbility);
            }
        }
    }

    /**
     * 单个通道在线状态的变化,更新列表中的单个通道,
     * 然后重新计算各通道的能力信息
     */
    public void getOneChannelStatus(int dvrId) {
        if(mScDevice == null){
            return;
        }

        // The single-channel report and the login response must both be present, and the type must
        // decode to 1, before anything changes.
        DevStatRptData statRptData = mScDevice.getOneChannelStatus(dvrId);
        LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
        if (statRptData != null && loginRsp != null) {
            int deviceType = getDeviceType(loginRsp.getDevType());
            if (deviceType != 1) {
                return;
            }

            // The reported channel number is used directly as a list index. getChanneslStatus must
            // already have filled chnStatusList for this device. Otherwise
            // this line throws.
            DevChnInfoData devChnInfoData = chnStatusList.get(statRptData.getChannel()).getChnInfo();
            // The report's abilities, protocol type and state overwrite the cached entry in place,
            // so the rebuild below sees them.
            devChnInfoData.setAbilities(statRptData.getAbilities());
            devChnInfoData.setProtocolType(statRptData.getProtocolType());
            devChnInfoData.setCurChnState(statRptData.getStatus());

            devAbility = new DevAbility();// 设备自身信息结构体
            // Rebuilds over the whole cached list, not just the changed channel, the same way
            // getChanneslStatus does.
            int channelNum = chnStatusList.size();
            for (int i = 0; i < channelNum; i++) {
                RemoteChnStatusRptData data = chnStatusList.get(i);
                DevChnInfoData chnInfo = data.getChnInfo();

                byte bytes[] = int2Bytes(chnInfo.getAbilities());
                // 设备单个通道信息结构体
                ChannelAbility channelAbility = new ChannelAbility();
                // 通道状态
                if (chnInfo.getCurChnState() == 2) {
                    channelAbility.setStatus(true);
                } else {
                    channelAbility.setStatus(false);
                }
                // devAbility is rebuilt above, so its flags reflect the current channels only.
                if (devAbility.isStatus() != true && chnInfo.getCurChnState() == 2) {
                    devAbility.setStatus(true);
                }

                // 主码流
                channelAbility.setMainStreamAbility(checkOneChannelAbility(0, bytes));
                if (devAbility.isMainStreamAbility() != true && channelAbility.isMainStreamAbility() == true) {
                    devAbility.setMainStreamAbility(true);
                }

                // 副码流
                channelAbility.setSubStreamAbility(checkOneChannelAbility(1, bytes));
                if (devAbility.isSubStreamAbility() != true && channelAbility.isSubStreamAbility() == true) {
                    devAbility.setSubStreamAbility(true);
                }

                // 动态抓拍
                channelAbility.setSnapStreamAbility(checkOneChannelAbility(2, bytes));
                if (devAbility.isSnapStreamAbility() != true && channelAbility.isSnapStreamAbility() == true) {
                    devAbility.setSnapStreamAbility(true);
                }

                // OSD
                channelAbility.setOSDAbility(checkOneChannelAbility(3, bytes));
                if (devAbility.isOSDAbility() != true && channelAbility.isOSDAbility() == true) {
                    devAbility.setOSDAbility(true);
                }

                // 颜色
                channelAbility.setColorAbility(checkOneChannelAbility(4, bytes));
                if (devAbility.isColorAbility() != true && channelAbility.isColorAbility() == true) {
                    devAbility.setColorAbility(true);
                }

                // 时间
                channelAbility.setTimeAbility(checkOneChannelAbility(5, bytes));
                if (devAbility.isTimeAbility() != true && channelAbility.isTimeAbility() == true) {
                    devAbility.setTimeAbility(true);
                }

                // 遮挡
                channelAbility.setCoverAbility(checkOneChannelAbility(6, bytes));
                if (devAbility.isCoverAbility() != true && channelAbility.isCoverAbility() == true) {
                    devAbility.setCoverAbility(true);
                }

                // 移动侦测设置
                channelAbility.setMotionSetAbility(checkOneChannelAbility(7, bytes));
                if (devAbility.isMotionSetAbility() != true && channelAbility.isMotionSetAbility() == true) {
                    devAbility.setMotionSetAbility(true);
                }

                // 移动侦测区域
                channelAbility.setMotionAreaAbility(checkOneChannelAbility(8, bytes));
                if (devAbility.isMotionAreaAbility() != true && channelAbility.isMotionAreaAbility() == true) {
                    devAbility.setMotionAreaAbility(true);
                }

                // IO
                channelAbility.setIOAbility(checkOneChannelAbility(9, bytes));
                if (devAbility.isIOAbility() != true && channelAbility.isIOAbility() == true) {
                    devAbility.setIOAbility(true);
                }

                //云台
                channelAbility.setPTZAbility(checkOneChannelAbility(10, bytes));
                if (devAbility.isPTZAbility() != true && channelAbility.isPTZAbility() == true) {
                    devAbility.setPTZAbility(true);
                }

                // 图像
                channelAbility.setImageAbility(checkOneChannelAbility(11, bytes));
                if (devAbility.isImageAbility() != true && channelAbility.isImageAbility() == true) {
                    devAbility.setImageAbility(true);
                }

                // TIIPC通道
                channelAbility.setTIIPCAbility(checkOneChannelAbility(12, bytes));
                if (devAbility.isTIIPCAbility() != true && channelAbility.isTIIPCAbility() == true) {
                    devAbility.setTIIPCAbility(true);
                }
                devAbility.getChnAbilityList().add(channelAbility);
            }
        }
    }

    /**
     * Reads bit number ability (0 is least significant) from the array built by int2Bytes, whose
     * index 0 holds the most significant bit, so bit n sits at index 31 - n; for ability 12 the
     * index is 19. A null array gives false, and an ability outside 0 to 31 gives an index outside
     * the array.
     */
    private boolean checkOneChannelAbility(int ability, byte[] byteStatus) {

        if (byteStatus == null) {
            return false;
        }

        boolean status;
        int it = 32 - ability - 1;
        // 49 即字符 '1'
        if (byteStatus[it] == 49) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    /**
     * int类型转为32位二进制字符('0'/'1')的byte数组
     */
    public byte[] int2Bytes(int intres) {
        // toBinaryString drops leading zeros, so a non-negative value gives fewer than 32
        // characters and a negative one exactly 32.
        String intstr = Integer.toBinaryString(intres);
        int count = intstr.length();
        byte resultIntBytes[] = new byte[32];
        if (count < 32) {
            // Left-pads so the last digit lands at index 31: for 5, "101" has count 3, positions 0
            // to 28 become '0' and 29 to 31 take '1','0','1'; for 0 the result is all '0'.
            int index = 32 - count;
            for (int i = 0; i < index; i++) {
                resultIntBytes[i] = '0';
            }
            // The string holds only the characters '0' and '1', so each character becomes one byte
            // and temp has count entries.
            byte[] temp = intstr.getBytes();
            for (int i = 0; i < count; i++) {
                resultIntBytes[index] = temp[i];
                index++;
            }
        } else if (count == 32) {
            int index = 8;
            for (int i = 0; i < 8; i++) {
                resultIntBytes[i] = '0';
            }
            byte[] temp = intstr.getBytes();
            index = 8;
            for (int i = 8; i < count; i++) {
                resultIntBytes[index] = temp[i];
                index++;
            }
        }
        return resultIntBytes;
    }

    public String getChannelsStatusStr() {
        StringBuffer stringBuffer = new StringBuffer();
        // devAbility must already have been built by getChanneslStatus or getOneChannelStatus. Two
        // channels with only the first online give "0:true;1:false;".
        List<ChannelAbility> channelAbilities = devAbility.getChnAbilityList();
        if (channelAbilities != null) {
            int channelNum = channelAbilities.size();

            for (int i = 0; i < channelNum; i++) {
                ChannelAbility channelAbility = channelAbilities.get(i);

                stringBuffer.append(i);
                stringBuffer.append(":");
                stringBuffer.append(channelAbility.isStatus());
                stringBuffer.append(";");
            }
        }
        Log.i(TAG, "getChannelsStatusStr=========" + stringBuffer.toString());
        return stringBuffer.toString();
    }

    public void sendRecordData(byte[] inBuffer, int readSize, int sendMode) {
        // Hands the buffer, the number of bytes to use from it and the send mode straight to the
        // SDK.
        mScDevice.sendRecordData(inBuffer, readSize, sendMode);
    }

    public void stopAudio() {
        // Stops audio through the same SDK object.
        mScDevice.audioStop();
    }

    public void startDualTalk(int dvrId) {
        // Two-way talk is started and stopped per device handle through the SDK.
        mScDevice.startDualTalk(dvrId);
    }

    public void stopDualTalk(int dvrId) {
        mScDevice.stopDualTalk(dvrId);
    }

    /**
     * Decodes a device type from a 64-bit value whose bits 40 to 43 select the family: 0 returns 0
     * and 3 returns 1, the only type the channel-status methods act on. For 4, the value shifted
     * right by 32 is compared with two fixed constants, giving 3 or 4 on a match and 2 otherwise;
     * any other family returns -1. Example: 0x30000000000L shifted right by 40 is 3, so the result
     * is 1.
     */
    public static int getDeviceType(long mac) {
        long devType = (mac >> 40) & 0xF;
        if (devType == 0) return 0;
        if (devType == 3) return 1;
        if (devType == 4) {
            long devName = (mac >> 32);
            long tag = devName & 0xFFFFFFFF;
            if (tag == 1381172230L) {
                return 3;
            } else if (tag == 1381172229L) {
                return 4;
            } else return 2;
        }
        return -1;
    }
}
