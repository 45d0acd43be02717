/*
 * Wraps a native device SDK in a singleton that is created on the first getInstance call. init
 * registers this object with the SDK to get a user handle, and each request method passes that
 * handle, with a device's serial and id, to an asynchronous SDK call. Replies come back through
 * OnFunSDKResult, which switches on the message code and passes each result to every registered
 * listener of the matching interface; all listeners share one synchronized list. Logins are
 * tracked in a separate list, so a repeated login reports success without a new SDK call and a
 * failed login is dropped. init must run before any request, since the handle is -1 until then and
 * term sets it back to -1.
 */
package com.sdk.funsdk.funsupport;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.basic.G;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.zenlero.cloudmanager.devices.IDevice;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceDisconnectionListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceFindFileListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceFoundListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceJsonListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceLoginListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceUpdateFirmwareListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceWiFiConfigListener;
import com.sdk.funsdk.funsupport.FunListeners.OnFunListener;
import com.sdk.funsdk.funsupport.H264.H264_DVR_FILE_DATA;
import com.sdk.funsdk.funsupport.H264.H264_DVR_FINDINFO;
import com.sdk.funsdk.funsupport.H264.SDK_CONFIG_NET_COMMON_V2;
import com.sdk.funsdk.funsupport.H264.SDK_SearchByTime;
import com.sdk.funsdk.funsupport.H264.SInitParam;
import com.sdk.funsdk.funsupport.config.ModifyPassword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * preferred to use only one instance
 */
public class FunSupport implements IFunSDKResult {

	private static final String TAG = "FunSupport";

	/**
	 * Keys that loadParams reads from the shared parameter store to fill the two flags below.
	 */
	private final String SHARED_PARAM_KEY_AUTOLOGIN = "SHARED_PARAM_KEY_AUTOLOGIN";
	private final String SHARED_PARAM_KEY_SAVEPASSWORD = "SHARED_PARAM_KEY_SAVEPASSWORD";

	private static final int UPDATE_LIST = 1;
	private final int MESSAGE_AP_DEVICE_LIST_CHANGED = 0x1000;
	private final int MESSAGE_GET_DEVICE_CONFIG = 0x1001;
	private final int MESSAGE_GET_DEVICE_CONFIG_TIMEOUT = 0x1002;
	private static final int TOAST_ZERO_DEVICES = 0;

	/**
	 * Set only by getInstance; the private constructor means no other instance can be built.
	 */
	private static FunSupport mInstance;

	private final static String APP_UUID = "YOUR_APP_UUID";
	private final static String APP_KEY = "YOUR_APP_KEY";
	private final static String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * Passed both to the cloud platform init and as the second argument of DevStartAPConfig.
	 */
	private final static int APP_MOVECARD = 2;

	/**
	 * Devices whose login was requested and not yet failed or logged out. contains and remove use
	 * Device.equals, while login replies are matched by comparing getCheatSn with the message's
	 * str.
	 */
	private final List<Device> mLoginDeviceList = new ArrayList<Device>();
	/**
	 * Both flags are filled by loadParams and default to true when nothing is stored.
	 */
	private boolean mAutoLoginWhenStartup;
	private boolean mSavePasswordAfterLogin;
	/**
	 * Rebuilt on every LAN search reply (5126). Each inner list holds IP, TCP port, MAC, 1-based
	 * index and host name, in that order. The same object is given to listeners and returned by
	 * getDeviceItems, so holders see it cleared and refilled by the next search.
	 */
	private final ArrayList<ArrayList<String>> deviceItems = new ArrayList<ArrayList<String>>();

	private FunSupport() {
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ArrayList<String>> getDeviceItems() {
		return deviceItems;
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized FunSupport getInstance() {
		if (mInstance == null) {
			mInstance = new FunSupport();
		}
		return mInstance;
	}

	/**
	 * Created in init; loadParams reads from it, so it is null until init has run.
	 */
	private SharedParamMng mSharedParam = null;

	/**
	 * Paths are set up first because later SDK calls use FunPath.getDefaultPath. Parameters load
	 * before SDK init, and the handle from RegUser is stored for every later request and then set
	 * as the SDK's message handle.
	 */
	public void init(Context context) {
		FunPath.init(context, context.getPackageName());
		Log.d(TAG, "FunPath.init");

		mSharedParam = new SharedParamMng(context);
		loadParams();
		Log.d(TAG, "loadParams");

		SInitParam st = new SInitParam();
		// 应用类型
		st.st_0_nAppType = 4;

		// The SInitParam struct is serialized to bytes with G.ObjToBytes for the native call; the
		// return code is only logged.
		int i = FunSDK.Init(0, G.ObjToBytes(st));
		Log.d(TAG, "FunSDK.Init:" + i);

		FunSDK.MyInitNetSDK();
		Log.d(TAG, "FunSDK.MyInitNetSDK");

		// SDK路径
		Log.i(TAG, "FunSDK.SetFunStrAttr : "
				+ FunSDK.SetFunStrAttr(1, FunPath.getDefaultPath()));
		// 本地路径
		Log.i(TAG, "FunSDK.SysInitLocal : "
				+ FunSDK.SysInitLocal(FunPath.getDefaultPath()));

		// 云平台初始化
		FunSDK.XMCloundPlatformInit(APP_UUID, APP_KEY, APP_SECRET, APP_MOVECARD);
		// 注册用户句柄
		mFunUserHandler = FunSDK.RegUser(this);
		// A non-negative handle marks a successful registration; term checks this before
		// unregistering.
		Log.i(TAG, "FunSDK.RegUser : " + mFunUserHandler);
		// 设置消息处理句柄
		Log.i(TAG,
				"FunSDK.SetFunIntAttr(EFUN_ATTR.FUN_MSG_HANDLE) : "
						+ FunSDK.SetFunIntAttr(6, mFunUserHandler));
	}

	/* SDK回调列表 */
	private final List<OnFunListener> mListeners = Collections
			.synchronizedList(new ArrayList<OnFunListener>());

	/* 删除某一类型注册回调 */
	public <T> void removeAllListenersByType(T T) {
		// Compares each listener's exact runtime class with the argument's class, so other
		// implementations of the same interface are kept; the argument is used only for its class.
		// Iterator.remove allows removal during the walk, and iterating a synchronized list needs
		// this explicit lock.
		synchronized (this.mListeners) {
			for (Iterator<OnFunListener> iterator = this.mListeners.iterator(); iterator
					.hasNext();) {
				OnFunListener listener = iterator.next();
				if (listener.getClass() == T.getClass()) {
					iterator.remove();
				}
			}
		}
	}

	/* SDK回调注册 */
	public void registerOnFunDeviceFindFileListener(
			OnFunDeviceFindFileListener l) {
		try {
			Log.e("ERROR_FUNSDK", "TRYING GET size = " + mListeners.size());
			synchronized (this.mListeners) {
				// At most one find-file listener may be registered at a time. This call blocks the
				// calling thread until removeOnFunDeviceFindFileListener notifies, and wait()
				// releases the mListeners lock meanwhile. The loop re-checks because notify()
				// wakes only one waiter and another may register first. A listener that is already
				// registered does not wait.
				while (!mListeners.contains(l) && hasDeviceFindFilerListener()) {
					Log.e("ERROR_FUNSDK", "WAIT size = " + mListeners.size());
					// wait can throw InterruptedException; the catch below then swallows it and
					// the listener is not added.
					mListeners.wait();
				}
				if (!mListeners.contains(l)) {
					mListeners.add(l);
					Log.e("ERROR_FUNSDK", "ADDED size = " + mListeners.size());
				}

			}
		} catch (Exception e) {
			// Any exception, interruption included, is only logged, so the caller cannot tell
			// whether registration happened.
			Log.e("ERROR_FUNSDK", e.toString());
		}
	}

	/**
	 * Iterates without taking the lock itself; it is called from inside the synchronized block of
	 * registerOnFunDeviceFindFileListener.
	 */
	boolean hasDeviceFindFilerListener() {
		for (OnFunListener l : mListeners) {
			if (l instanceof OnFunDeviceFindFileListener) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds only when no equal listener is present, so registering twice does not double the
	 * callbacks. The register methods below follow the same rule.
	 */
	public void registerOnFunDeviceLoginListener(OnFunDeviceLoginListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	public void registerOnFunDeviceWiFiConfigListener(
			OnFunDeviceWiFiConfigListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	public void registerOnFunDeviceFoundListener(OnFunDeviceFoundListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	public void registerOnFunDeviceJSONListener(OnFunDeviceJsonListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	public void registerOnFunDeviceUpgradeFirmwareListener(
			OnFunDeviceUpdateFirmwareListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	public void registerOnFunDeviceDisconnectionListener(
			OnFunDeviceDisconnectionListener l) {
		synchronized (this.mListeners) {
			if (!this.mListeners.contains(l)) {
				mListeners.add(l);
			}
		}
	}

	/* SDK回调移除 */
	public void removeOnFunDeviceUpgradeFirmwareListener(
			OnFunDeviceUpdateFirmwareListener l) {
		// Removing a listener that is not registered changes nothing.
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	public void removeOnFunDeviceJSONListener(OnFunDeviceJsonListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	public void removeOnFunDeviceWiFiConfigListener(
			OnFunDeviceWiFiConfigListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	public void removeOnFunDeviceLoginListener(OnFunDeviceLoginListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	public void removeOnFunDeviceFindFileListener(OnFunDeviceFindFileListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
			Log.e("ERROR_FUNSDK", "REMOVED size = " + mListeners.size());
			// notify must run while holding the mListeners monitor, otherwise it throws
			// IllegalMonitorStateException. It wakes one blocked register call even if l was not
			// present; that waiter re-checks its loop condition.
			mListeners.notify();
		}
	}

	public void removeOnFunDeviceFoundListener(OnFunDeviceFoundListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	public void removeOnFunDeviceDisconnectionListener(
			OnFunDeviceDisconnectionListener l) {
		synchronized (this.mListeners) {
			mListeners.remove(l);
		}
	}

	/* SDK请求 局域网设备 */
	public boolean requestLanDeviceList(int type) {
		// Points SDK local storage at the local DB path before searching. Results arrive as
		// message 5126. true means only that the SDK accepted the search, not that devices were
		// found.
		FunSDK.SysInitLocal(FunPath.getLocalDB());
		int res = FunSDK.DevSearchDevice(getHandler(), type, 0);
		if (res == 0) {
			return true;
		}
		return false;
	}

	/* SDK登陆 设备 */
	public int requestDeviceLogin(Device device) {
		// A null device returns -1 without contacting the SDK.
		if (device == null) {
			return -1;
		}
		int res = 0;
		try {
			// A missing login defaults to "admin" and a missing password to the empty string.
			String loginName = device.getLogin() == null ? "admin" : device
					.getLogin();
			String loginPsd = device.getPassword() == null ? "" : device
					.getPassword();

			synchronized (mLoginDeviceList) {
				// The first request for a device adds it to the list and starts DevLogin; the
				// outcome arrives as 5139. If the device is already listed, no SDK call is made:
				// every login listener is told of success at once on the caller's thread, and res
				// stays 0.
				if (!mLoginDeviceList.contains(device)) {
					mLoginDeviceList.add(device);
					res = FunSDK.DevLogin(getHandler(), device.getCheatSn(),
							loginName, loginPsd, device.getId());
				} else {
					synchronized (this.mListeners) {
						for (OnFunListener l : mListeners) {
							if (l instanceof OnFunDeviceLoginListener) {
								((OnFunDeviceLoginListener) l)
										.onDeviceLoginSuccess(device);
							}
						}
					}
				}
			}
			// The password is masked in the log.
			Log.d(TAG, " FunSDK.DevLogin(getHandler()= " + getHandler()
					+ ",\n" + "device.getSn() = " + device.getCheatSn() + ",\n"
					+ "loginName = " + loginName + ",\n" + "loginPsd = "
					+ "***" + ",\n" + "device.getId())= " + device.getId());
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return res;

	}

	/**
	 * Removing the device first means a later requestDeviceLogin calls DevLogin again. Returns
	 * true when the SDK returns 0.
	 */
	public boolean requestDeviceLogout(Device device) {
		if (device == null) {
			return false;
		}
		synchronized (mLoginDeviceList) {
			mLoginDeviceList.remove(device);
		}
		int res = FunSDK.DevLogout(getHandler(), device.getCheatSn(),
				device.getId());
		return res == 0 ? true : false;
	}

	/**
	 * Pairs a device with a config name and channel; a channel of -1 is what the two-argument
	 * constructor and overload use.
	 */
	private class DeviceGetConfig {
		Device funDevice;
		String configName;
		int channelNo = -1;

		DeviceGetConfig(Device device, String name) {
			funDevice = device;
			configName = name;
			channelNo = -1;
		}

		DeviceGetConfig(Device device, String name, int channel) {
			funDevice = device;
			configName = name;
			channelNo = channel;
		}
	}

	/**
	 * Guarded by its own monitor, separate from mListeners.
	 */
	private final List<DeviceGetConfig> mDeviceGetConfigQueue = new ArrayList<DeviceGetConfig>();

	/* 将设备配置请求加入队列 */
	public boolean requestDeviceConfig(Device device, String configName) {
		return requestDeviceConfig(device, configName, -1);
	}

	/**
	 * Always returns true; it only queues the request and makes no SDK call.
	 */
	public boolean requestDeviceConfig(Device device, String configName,
			int channelNo) {
		synchronized (mDeviceGetConfigQueue) {
			mDeviceGetConfigQueue.add(new DeviceGetConfig(device, configName,
					channelNo));
			return true;
		}

	}

	/**
	 * stop is sent as 1 or 0. This method returns true only when the SDK result is 1, while the
	 * other request methods test for 0.
	 */
	public boolean requestDevicePTZControl(Device device, int command,
			boolean stop, int speed, int channel) {
		int res = FunSDK.DevPTZControl(getHandler(), device.getCheatSn(),
				channel, command, stop == true ? 1 : 0, speed, device.getId());
		return res == 1 ? true : false;
	}

	public boolean requestDeviceFileList(Device device, H264_DVR_FINDINFO info) {
		// The query struct is serialized to bytes. Replies arrive as 5101 and are parsed both into
		// an H264_DVR_FILE_DATA array and into a FunDevRecordFile list.
		int res = FunSDK.DevFindFile(getHandler(), device.getCheatSn(),
				G.ObjToBytes(info), 10000, 20000, device.getId());
		Log.i("SDK_LOG", "--> DevFindFile : info = " + info.toString());
		return res == 0 ? true : false;
	}

	/**
	 * 按时间查询录像文件，结果通过 OnFunDeviceFindFileListener 异步返回
	 * @param device 设备
	 * @param info 查询参数
	 * @return 函数调用是否成功发起
	 */
	public boolean requestDeviceFileListByTime(Device device,
			SDK_SearchByTime info) {
		// Replies arrive as 5102 and are parsed only into a FunDevRecordFile list.
		int res = FunSDK.DevFindFileByTime(getHandler(), device.getCheatSn(),
				G.ObjToBytes(info), 10000, 0);
		Log.i("SDK_LOG", "--> DevFindFileByTime : info = " + info.toString());
		return res == 0 ? true : false;
	}

	/**
	 * -1 until init registers with the SDK, and again after term.
	 */
	private int mFunUserHandler = -1;

	private int getHandler() {
		return mFunUserHandler;
	}

	/**
	 * Unregisters only when a handle exists, then resets it, so a second term does not unregister
	 * again; the network SDK is uninitialized in every case.
	 */
	public void term() {
		if (mFunUserHandler >= 0) {
			FunSDK.UnRegUser(mFunUserHandler);
			mFunUserHandler = -1;
		}
		FunSDK.MyUnInitNetSDK();
	}

	private void loadParams() {
		// If a read throws, for example when mSharedParam is still null, the error is printed and
		// the flags keep their current values, which are false before the first successful load.
		try {
			mAutoLoginWhenStartup = mSharedParam.getBooleanUserValue(
					SHARED_PARAM_KEY_AUTOLOGIN,/* 默认启动自动登陆 */true);
			mSavePasswordAfterLogin = mSharedParam.getBooleanUserValue(
					SHARED_PARAM_KEY_SAVEPASSWORD,/* 默认保存密码 */true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start WiFi quickly config
	 * @par SSID       AP Hot SSID
	 * @par pPassword  AP Hot Password
	 * @par pAuthen    pAuthen, values: OPEN, WPA-PSK, WPA2-PSK, WEP
	 * @par pEncryp    pEncryp, values: NONE, TKIP, CCMP
	 * @par nIP        Config device IP(TCP)
	 * @par nPort      Config device Port(TCP)
	 * @par timeout    Search device timeout(ms)
	 * @return True or False
	 */
	public boolean startWiFiQuickConfig(String SSID, String password,
			String pAuthen, String pEncryp, int nIP, int nPort,
			String loginUser, int timeout) {
		// The configured device's network settings come back as message 5106. Returns true when
		// the SDK returns 0.
		int result = FunSDK.DevStartAPConfig(getHandler(), APP_MOVECARD, SSID,
				password, pAuthen, pEncryp, nIP, nPort, loginUser, timeout);
		if (result == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Upgrade Firmware from SD card
	 * @par pFileName  File full path, such as /mnt/sdcard/update.bin
	 * @par pDevSn     Device SN
	 */
	public int updateFirmwareFromFile(String file, String deviceSn) {
        // Returns the raw SDK result; start, progress and stop are reported through messages 5119
        // to 5121.
        int result = FunSDK.DevStartUpgradeByFile(getHandler(), deviceSn, file, 0);
        Log.d(TAG, "FunSDK.DevStartUpgradeByFile(getHandler(), " + deviceSn + ", " + file + ", 0)");
		return result;
	}

	/**
	 * 通过JSON格式的数据来获取设备配置信息，结果通过 OnFunDeviceJsonListener 返回
	 * @param device
	 *            设备
	 * @param command
	 *            配置名称
	 * @param channelId
	 *            通道号
	 * @return 函数调用是否成功发起
	 */
	public boolean requestDeviceConfigByCommand(Device device, String command,
			int channelId) {
		// The user handle is passed as the first argument, as in the other calls. The reply
		// arrives as 5128 and goes to OnFunDeviceJsonListener.
		int seq = getHandler();
		int res = FunSDK.DevGetConfigByJson(seq, device.getCheatSn(), command,
				0x1000, channelId, 20000,
				device.getId());
		return res == 0 ? true : false;
	}

	public boolean requestDeviceSetConfigByJSON(Device device, String configName, String json, int channelId){
		// The reply arrives as 5129; listeners get onDeviceSetJsonSuccess only when arg1 is
		// non-negative.
		int res = FunSDK.DevSetConfigByJson(getHandler(), device.getCheatSn(), configName, json, channelId,
                /* waitTime = */60000, device.getId());
		return res == 0 ? true : false;
	}

	public boolean requestDeviceSetPasswordByJson(Device device, ModifyPassword modifyPassword){
		// Uses the device's own channel instead of a caller-given one; the config name and body
		// both come from ModifyPassword.
		int res = FunSDK.DevSetConfigByJson(getHandler(), device.getCheatSn(), modifyPassword.getConfigName(), modifyPassword.getSendMsg(), device.getChannel(),/* waitTime */60000,
                device.getId());
		return res == 0 ? true : false;
	}

	/**
	 * @par sDevId	 设备ID
	 * @return 函数调用是否预处理成功（成功发起系统函数调用）
	 */
	public boolean deviceCheckUpgrade(String sDevId){
		int res = FunSDK.DevCheckUpgrade(getHandler(), sDevId, 0);
		return res == 0? true: false;
	}

	public void stopWiFiQuickConfig() {
		FunSDK.DevStopAPConfig();
	}

    /**
     * Compared with msg.arg1 under message 5120, alongside the phase values 2 and 3.
     */
    private final int MESSAGE_UPLOAD_FIRMWARE = 10;

	/* SDK返回 处理 */
	@Override
	public synchronized int OnFunSDKResult(Message msg, MsgContent msgContent) {
		Log.d(TAG, "msg.what : " + msg.what);
		Log.d(TAG, "msg.arg1 : " + msg.arg1);
		Log.d(TAG, "msg.arg2 : " + msg.arg2);
		if (msgContent != null) {
			Log.d(TAG, "msgContent.sender : " + msgContent.sender);
			Log.d(TAG, "msgContent.seq : " + msgContent.seq);
			Log.d(TAG, "msgContent.str : " + msgContent.str);
			Log.d(TAG, "msgContent.arg3 : " + msgContent.arg3);
			Log.d(TAG, "msgContent.pData : " + msgContent.pData);
		}

		// Messages without content are logged above and then ignored.
		if (msgContent == null) {
			return 0;
		}
		switch (msg.what) {

		// 登陆结果
		case 5139: {
			Log.i(TAG, "EUIMSG.DEV_LOGIN");
			// 描述回调内容
			int seq = msgContent.seq;
			List<Device> tempList = new ArrayList<Device>();
			synchronized (mLoginDeviceList) {
				if (msgContent.str != null) {
					for (Device device : mLoginDeviceList) {
						if (device.getCheatSn().equals(msgContent.str)) {
							tempList.add(device);
						}
					}
				} else {
					for (Device device : mLoginDeviceList) {
						tempList.add(device);
					}
				}
			}
			// arg1 is the error code. With 0, every matched device is reported to every login
			// listener. Otherwise the matched devices are first removed, so a retry calls DevLogin
			// again, and then reported as failed with the code. Example: two devices are tracked,
			// str matches one of them and arg1 is -1; that device is removed and each login
			// listener gets onDeviceLoginFailed(device, -1). If no device matches, no listener is
			// called.
			int error_code = msg.arg1;
			if (tempList.size() > 0) {
				if (error_code == 0) {
					synchronized (this.mListeners) {
						for (OnFunListener l : mListeners) {
							if (l instanceof OnFunDeviceLoginListener) {
								for (Device device : tempList) {
									((OnFunDeviceLoginListener) l)
											.onDeviceLoginSuccess(device);
								}
							}
						}
					}
				} else {
					synchronized (mLoginDeviceList) {
						mLoginDeviceList.removeAll(tempList);
					}
					synchronized (this.mListeners) {
						for (OnFunListener l : mListeners) {
							if (l instanceof OnFunDeviceLoginListener) {
								for (Device device : tempList) {
									/* 登陆失败 */
									((OnFunDeviceLoginListener) l)
											.onDeviceLoginFailed(device,
													error_code);
								}
							}
						}
					}
				}
			}
			break;
		}
		// WiFi入网配置配置返回
		case 5106: {
			// A negative arg1 returns before pData is parsed, so no listener hears of the failure.
			if (msg.arg1 < 0) {
				return 0;
			}
			SDK_CONFIG_NET_COMMON_V2 netCommon = new SDK_CONFIG_NET_COMMON_V2();
			// pData is deserialized into the struct; serial and MAC are read from byte fields with
			// G.ToString, and the IP comes from HostIP.
			G.BytesToObj(netCommon, msgContent.pData);
			// device info
			String deviceSN = G.ToString(netCommon.st_14_sSn);
			String deviceMAC = G.ToString(netCommon.st_13_sMac);
			String deviceIP = netCommon.st_01_HostIP.getIp();
			synchronized (this.mListeners) {
				for (OnFunListener l : mListeners) {
					if (l instanceof OnFunDeviceWiFiConfigListener) {
						((OnFunDeviceWiFiConfigListener) l)
								.onDeviceWiFiConfigSetted(deviceSN, deviceMAC,
										deviceIP);
					}
				}
			}
		}
			break;

			// 设备升级检测
		case 5125:
			Log.i(TAG, "DEV_CHECK_UPGRADE");
			Log.i(TAG, "DEV_CHECK_UPGRADE" + msgContent.toString());
			// 继续执行 DEV_GET_CONFIG 的日志
		case 5107:
			Log.i(TAG, "DEV_GET_CONFIG");
			break;
			// 异步获取配置信息返回
		case 5128:
			// A null payload calls no listener. A non-empty payload is decoded as a string, and an
			// empty array is passed as "[]" through Arrays.toString.
			if (msgContent.pData != null) {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceJsonListener) {
							((OnFunDeviceJsonListener) l)
									.onDeviceGetJsonSuccess(msgContent.pData != null
											&& msgContent.pData.length > 0 ? G
											.ToString(msgContent.pData)
											: Arrays.toString(msgContent.pData));
						}
					}
				}
				Log.i(TAG, "DEV_GET_JSON" + msgContent.toString());
			}
			break;
		case 5129:{
			Log.i(TAG, "DEV_SET_JSON");
			synchronized (mListeners){
				for (OnFunListener l : mListeners) {
					// The arg1 check is inside the loop, so a negative result calls no listener
					// and failures are not reported.
					if (msg.arg1 >= 0 && l instanceof OnFunDeviceJsonListener) {
						((OnFunDeviceJsonListener) l).onDeviceSetJsonSuccess();
					}
				}
			}
			Log.i(TAG, "DEV_SET_JSON" + msgContent.toString());
			break;
		}
			// 搜索局域网设备
		case 5126:
			// arg2 is the number of device structs packed in pData; the array is pre-filled so
			// G.BytesToObj can fill each element. deviceItems is cleared even when the count is 0,
			// so listeners then get an empty list. Example: arg2 = 2 gives two items with indexes
			// "1" and "2".
			int nDevCount = msg.arg2;
			Message msg1 = new Message();
			deviceItems.clear();
			if (nDevCount > 0) {
				SDK_CONFIG_NET_COMMON_V2[] devs = new SDK_CONFIG_NET_COMMON_V2[nDevCount];
				for (int i = 0; i < nDevCount; i++) {
					devs[i] = new SDK_CONFIG_NET_COMMON_V2();
				}
				G.BytesToObj(devs, msgContent.pData);
				for (int i = 0; i < nDevCount; i++) {
					final ArrayList<String> item = new ArrayList<String>();
					SDK_CONFIG_NET_COMMON_V2 dev = devs[i];
					item.add(dev.st_01_HostIP.getIp());
					item.add(String.valueOf(dev.st_05_TCPPort));
					item.add(G.ToString(dev.st_13_sMac));
					item.add(String.valueOf(i + 1)); // 索引号
					item.add(G.ToString(dev.st_00_HostName));
					deviceItems.add(item);
					Log.e(TAG, "Device #: " + i);
					Log.e(TAG, dev.toString());
				}
			}
			synchronized (mListeners) {
				for (OnFunListener l : mListeners) {
					if (l instanceof OnFunDeviceFoundListener) {
						((OnFunDeviceFoundListener) l)
								.onFoundDevice(deviceItems);
					}
				}
			}
			break;

		// 升级的回调接口
		case 5119:
			synchronized (mListeners) {
				for (OnFunListener l : mListeners) {
					if (l instanceof OnFunDeviceUpdateFirmwareListener) {
						((OnFunDeviceUpdateFirmwareListener) l)
								.onStartUpgradeFirmware();
					}
				}
			}
			Log.i(TAG, "EUIMSG.DEV_START_UPGRADE");
			break;
		case 5120:
			Log.i(TAG, "EUIMSG.DEV_ON_UPGRADE_PROGRESS");
			// arg1 selects the phase: 2 is download progress and 3 is upload progress, both with
			// the value in arg2, and MESSAGE_UPLOAD_FIRMWARE (10) is upload success. Any other
			// value is only logged.
			if (msg.arg1 == 2) {
				int progress = msg.arg2;
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceUpdateFirmwareListener) {
							((OnFunDeviceUpdateFirmwareListener) l)
									.onDownloadFirmware(progress);
						}
					}
				}
                Log.d(TAG, "Download firmware " + progress + "%");
			} else if (msg.arg1 == 3) {
				int progress = msg.arg2;
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceUpdateFirmwareListener) {
							((OnFunDeviceUpdateFirmwareListener) l)
									.onUploadFirmware(progress);
						}
					}
				}
                Log.d(TAG, "Upload firmware " + progress + "%");
			}else if (msg.arg1 == MESSAGE_UPLOAD_FIRMWARE){
                synchronized (mListeners) {
                    for (OnFunListener l : mListeners) {
                        if (l instanceof OnFunDeviceUpdateFirmwareListener) {
                            ((OnFunDeviceUpdateFirmwareListener)l).onUploadFirmwareSuccess();
                        }
                    }
                }
                Log.d(TAG, "Upload firmware successful");
            }
			break;

		case 5121:
			Log.i(TAG, "EUIMSG.DEV_STOP_UPGRADE");
			synchronized (mListeners) {
				for (OnFunListener l : mListeners) {
					if (l instanceof OnFunDeviceUpdateFirmwareListener) {
						((OnFunDeviceUpdateFirmwareListener) l)
								.onStopUpgradeFirmware();
					}
				}
			}
			break;
		case 5101:
			Log.i(TAG, "EUIMSG.DEV_FIND_FILE");
			// A negative arg1 is an error code; each find-file listener gets both not-changed
			// callbacks with that code.
			if (msg.arg1 < 0) {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceFindFileListener) {
							((OnFunDeviceFindFileListener) l)
									.onDeviceFileListNotChanged(msg.arg1);
							((OnFunDeviceFindFileListener) l)
									.onDeviceVirtualFileListNotChanged(msg.arg1);
						}
					}
				}
				break;
			}

			// The same payload is parsed twice: into a FunDevRecordFile list, and into an array of
			// arg1 H264_DVR_FILE_DATA structs.
			List<FunDevRecordFile> virtualFileInfos = FunDevRecordFile
					.parseDevFilesByResult(msgContent.pData);
			int iCount = msg.arg1;
			H264_DVR_FILE_DATA[] fileInfo = new H264_DVR_FILE_DATA[iCount];
			for (int i = 0; i < iCount; i++) {
				fileInfo[i] = new H264_DVR_FILE_DATA();
			}


			G.BytesToObj(fileInfo, msgContent.pData);

			// The array is passed even when arg1 is 0; the virtual-list callback runs only when
			// the list is non-empty. The try wraps the whole loop, so an exception from one
			// listener is logged and the remaining listeners are skipped.
			try {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceFindFileListener) {
							((OnFunDeviceFindFileListener) l)
									.onDeviceFileListChanged(fileInfo);
							if (virtualFileInfos.size() > 0) {

								((OnFunDeviceFindFileListener) l)
										.onDeviceVirtualFileListChanged(virtualFileInfos);
							}
						}
					}
				}
			} catch (Exception e) {
                Log.e("ERROR_FUNSDK", e.toString());
			}

			break;

		case 5102:
            Log.i(TAG, "DEV_FIND_FILE_BY_TIME");
			// arg1 successd
			if (msg.arg1 < 0) {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceFindFileListener) {
							((OnFunDeviceFindFileListener) l)
									.onDeviceVirtualFileListNotChanged(msg.arg1);
						}
					}
				}
				break;
			}
			List<FunDevRecordFile> info = FunDevRecordFile
					.parseDevFilesByResult((msgContent.pData));

			synchronized (mListeners) {
				for (OnFunListener l : mListeners) {
					if (l instanceof OnFunDeviceFindFileListener) {
						((OnFunDeviceFindFileListener) l)
								.onDeviceVirtualFileListChanged(info);
					}
				}
			}
			break;

		case 5103:
			Log.i(TAG, "EUIMSG.DEV_ON_DISCONNECT");
			// A negative arg1 is ignored; otherwise msgContent.str is passed to listeners
			// unchanged.
			if (msg.arg1 >= 0) {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceDisconnectionListener) {
							((OnFunDeviceDisconnectionListener) l)
									.onDeviceDisconnect(msgContent.str);
						}
					}
				}
			}
			break;
		case 5104:
			Log.i(TAG, "EUIMSG.DEV_ON_RECONNECT");
			if (msg.arg1 >= 0) {
				synchronized (mListeners) {
					for (OnFunListener l : mListeners) {
						if (l instanceof OnFunDeviceDisconnectionListener) {
							((OnFunDeviceDisconnectionListener) l)
									.onDeviceReconnect(msgContent.str);
						}
					}
				}
			}
			break;

		// 录像下载结束
		case 5117:
			Log.e(TAG, "2");
            // Download events go to the single field listener, not to mListeners; when it is null,
            // nobody is told.
            if (mArchiveDownloadListener != null) {
                mArchiveDownloadListener.onEnd();
            }
			break;
		// 录像下载开始
        case 5116:
            Log.e(TAG, "3");
            if (mArchiveDownloadListener != null) {
                mArchiveDownloadListener.onStart();
            }
            break;
		// 录像下载进度
        case 5118:
        	Log.e(TAG, "4" + " " + msg.arg1 + " " + msg.arg2);
        	if (mArchiveDownloadListener != null) {
        		// Sends arg2 as a percentage of arg1, computed in float. Example: arg1 = 200 and
        		// arg2 = 50 give 25.0.
        		mArchiveDownloadListener.onProgress((float) msg.arg2 / msg.arg1 * 100.0f);
        	}
        	break;
		}
		return 0;
	}

	public int requestDeviceStartTalk(Device funDevice) {
		return FunSDK.DevStarTalk(mFunUserHandler, funDevice.getCheatSn(), 0,
				0, 0);
	}

	public void requestDeviceStopTalk(int talkId) {
		FunSDK.DevStopTalk(talkId);
	}

	public int requestDeviceSendTalkData(Device funDevice, byte[] buffer,
			int position) {
		// The buffer and position are passed straight through; this call takes the serial but not
		// the user handle.
		return FunSDK.DevSendTalkData(funDevice.getCheatSn(), buffer, position);
	}

	/**
	 * Holds one listener, which setArchiveDownloadListener replaces; it receives messages 5116,
	 * 5117 and 5118.
	 */
	private IDevice.ArchiveDownloadListener mArchiveDownloadListener = null;

	public int downloadArchive(Device device, H264_DVR_FINDINFO fileInfo,
			String path) {
		// The query struct is serialized to bytes; the SDK's int result is returned unchanged.
		return FunSDK.DevDowonLoadByTime(mFunUserHandler, device.getCheatSn(),
				G.ObjToBytes(fileInfo), path, 0);
	}

	public void stopDownloadArchive(int id) {
		FunSDK.DevStopDownLoad(id);
	}

	public void setArchiveDownloadListener(
			IDevice.ArchiveDownloadListener archiveDownloadListener) {
		mArchiveDownloadListener = archiveDownloadListener;
	}

}
