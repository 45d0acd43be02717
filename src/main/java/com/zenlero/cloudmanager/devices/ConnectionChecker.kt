/*
 * Probes a device at ip and port with login and password by trying several SDK logins in turn and
 * reporting the first decisive result. ConnectionStateManager holds a queue of check functions and
 * runs them one at a time. Each check reports back through mConnectionStateManager.onStateChanged,
 * either directly or from an SDK callback, a local broadcast, a timer thread or doAsync work.
 * NO_CONNECTION moves on to the next queued check, while CONNECTED and WRONG_CREDENTIAL end the
 * chain and go to the OnStateChangedListener. One of the checkConnection methods must be called
 * first, because until then mConnectionStateManager is null and every report is dropped.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.jagles.listener.ConnectStatusListener
import com.app.jagles.video.GLVideoRender
import com.app.jagles.view.JAGLDisplay
import com.example.glsurfaceviewdemo.JniHandler
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceJsonListener
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceLoginListener
import com.sdk.funsdk.funsupport.FunSupport
import com.valbevan.mobilelogic.LOGIC_AFRAME_INFO
import com.valbevan.mobilelogic.LOGIC_DEVICE_STATE
import com.valbevan.mobilelogic.LOGIC_REALPLAY_STATE
import com.valbevan.mobilelogic.LOGIC_RECORD_INFO
import com.valbevan.mobilelogic.LOGIC_SERVER_STATE
import com.valbevan.mobilelogic.LOGIC_TIME
import com.valbevan.mobilelogic.LOGIC_VFRAME_INFO
import com.valbevan.mobilelogic.VSSListener
import com.selvara.zlnetsdk.ZLLoginCallBack
import com.selvara.zlnetsdk.ZLNET_DEVICEINFO
import com.selvara.zlnetsdk.ZLNET_LOGIN_ERROR
import com.selvara.zlnetsdk.ZLNET_LOGIN_PARAM
import com.selvara.zlnetsdk.ZLNetSDKJni
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

/**
 * The instance is passed to FunSupport as its login listener in checkFun, is set as the ZLNet
 * login callback in checkZeno, and is passed as the user object in checkRS. onStatus maps
 * connect-status codes onto the same state manager.
 */
class ConnectionChecker(var ip: String,
                        var port: Int,
                        var login: String,
                        var password: String,
                        var activity: Activity,
                        var surface: JAGLDisplay?) : OnFunDeviceLoginListener, ConnectStatusListener, ZLLoginCallBack {
    private val TAG = ConnectionChecker::class.qualifiedName
    /**
     * Used only by checkRS, as the delay before its timeout task reports NO_CONNECTION: 10000 ms,
     * which is 10 seconds.
     */
    private val CONNECTION_TIMEOUT_MSEC = 10000

    /**
     * Built by checkFun. The FunSupport login callbacks compare the reported device with it and
     * ignore any other device, and getChannelsCountFun queries it.
     */
    private var dev: Device? = null
    private var mOnStateChangedListener: OnStateChangedListener? = null
    private var mConnectionStateManager: ConnectionStateManager? = null
    private var mBeforeConnectCallback: BeforeConnectCallback? = null
    /**
     * The pending RS timeout task. Its cancel result decides whether the RS callback or the timer
     * gets to report, so only one of them does.
     */
    private var timeoutTimer: TimerTask? = null
    private var connectBroadcastReceiver: ConnectBroadcastReceiver? = null
    private var startTime: Long = 0

    /**
     * Channel count filled in by checkZeno and checkRS before they report CONNECTED. getDeviceInfo
     * returns it for WIFIKIT, ZENO and RS.
     */
    private var mChannels = 0

    /**
     * Only onDeviceStateChange acts; all the playback, record and server callbacks are empty.
     */
    private val vssListener = object : VSSListener {
        override fun onDeviceStateChange(state: LOGIC_DEVICE_STATE?) {
            // A null state or any non-zero error counts as a failure. Error 0 reports nothing and
            // leaves the chain waiting for another signal.
            if (state == null || state.error != 0) {
                if (state?.error == -3 || state?.error == -4) {
                    mConnectionStateManager?.onStateChanged(ConnectionState.WRONG_CREDENTIAL, SdkType.ZENO)
                } else {
                    mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                }
            }
        }

        override fun onPlayBackAudio(
            p0: Int,
            p1: LOGIC_TIME?,
            p2: LOGIC_AFRAME_INFO?,
            p3: ByteArray?
        ) {
        }

        override fun onPlayBackDecoderYUV(
            p0: Int,
            p1: LOGIC_TIME?,
            p2: LOGIC_VFRAME_INFO?,
            p3: ByteArray?,
            p4: ByteArray?,
            p5: ByteArray?
        ) {
        }

        override fun onPlayBackVideo(
            p0: Int,
            p1: LOGIC_TIME?,
            p2: LOGIC_VFRAME_INFO?,
            p3: ByteArray?
        ) {
        }

        override fun onQueryRecord(p0: Int, p1: ArrayList<LOGIC_RECORD_INFO>?, p2: Int) {
        }

        override fun onRealPlayAudio(p0: Int, p1: LOGIC_AFRAME_INFO?, p2: ByteArray?) {
        }

        override fun onRealPlayDecoderYUV(
            p0: Int,
            p1: LOGIC_VFRAME_INFO?,
            p2: ByteArray?,
            p3: ByteArray?,
            p4: ByteArray?
        ) {
        }

        override fun onRealPlayStateChange(p0: Int, p1: LOGIC_REALPLAY_STATE?) {
        }

        override fun onRealPlayVideo(p0: Int, p1: LOGIC_VFRAME_INFO?, p2: ByteArray?) {
        }

        override fun onServerStateChange(p0: LOGIC_SERVER_STATE?) {
        }

    }

    /**
     * Registered by registerReceiver during checkWifiKit. It reads ja_key_connect_state from each
     * "ja_result_connect" broadcast: 6 means CONNECTED, 10 means WRONG_CREDENTIAL, and 2, 11, 12
     * and 15 mean NO_CONNECTION. Each of these codes unregisters the receiver, so one attempt
     * reports once. Any other code is ignored, and the receiver stays registered for a later
     * broadcast.
     */
    private inner class ConnectBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.getAction()
            Log.e("TEGTEST", "onReceive")
            if ("ja_result_connect" == action) {
                val bundle: Bundle? = intent.getExtras()
                if (bundle != null) {
                    val connectState: Int =
                        bundle.getInt("ja_key_connect_state")
                    // The connect index is read but discarded.
                    bundle.getInt("ja_key_connect_index")
                    Log.e("TEGTEST", "connectState-->$connectState")
                    when (connectState) {
                        2 ->
                            run {
                                Log.e("TAG$%", "DISCONNECTED")
                                // The state change runs on a background thread. A NO_CONNECTION
                                // here starts the next queued check, such as checkZeno's blocking
                                // login, and that work should not run on the receiver's thread.
                                doAsync {
                                    mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                                }

                                LocalBroadcastManager.getInstance(activity)
                                    .unregisterReceiver(connectBroadcastReceiver!!) //取消注册
                            }
                        6 -> {
                            Log.e("TEGTEST", "CONNECTED")
                            LocalBroadcastManager.getInstance(activity)
                                .unregisterReceiver(connectBroadcastReceiver!!) //取消注册
                            // The probe connection is closed before CONNECTED is reported.
                            surface?.disconnect(0)
                            doAsync {
                                mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, SdkType.WIFIKIT)
                            }
                        }
                        10 -> {
                            Log.e("TAG$%", "DISCONNECTED NET_STATUS_AUTHOFAIL")
                            doAsync {
                                mConnectionStateManager?.onStateChanged(ConnectionState.WRONG_CREDENTIAL, SdkType.WIFIKIT)
                            }
                            LocalBroadcastManager.getInstance(activity)
                                .unregisterReceiver(connectBroadcastReceiver!!) //取消注册
                        }
                        11,
                        12,
                        15 -> run {
                            Log.e("TAG$%", "DISCONNECTED")
                            doAsync {
                                mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                            }
                            LocalBroadcastManager.getInstance(activity)
                                .unregisterReceiver(connectBroadcastReceiver!!) //取消注册
                        }
                    }
                } else {
                    Log.e("TAGTEST", "NULL")
                }
            }
        }
    }

    /**
     * Maps status 10 to WRONG_CREDENTIAL, 0 or 2 to NO_CONNECTION, and 6 to CONNECTED. Any other
     * status is only logged. Unlike the broadcast receiver, it reports synchronously on the
     * caller's thread.
     */
    override fun onStatus(status: Long, arg1: Int, arg2: Int, arg3: Int, info: String?) {
        Log.e("TAG$%", "$status $arg1 $arg2 $arg3 $info =-")
        if (status == 10L) {
            mConnectionStateManager?.onStateChanged(ConnectionState.WRONG_CREDENTIAL, SdkType.WIFIKIT)
        } else if (status == 0L || status == 2L) {
            mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
        } else if (status == 6L) {
            mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, SdkType.WIFIKIT)
        }
    }

    /**
     * Receives the final result of a run. devInfo is non-null only for CONNECTED, and only when
     * getDeviceInfo builds one for that sdk.
     */
    interface OnStateChangedListener {
        fun onStateChanged(state: ConnectionState, sdk: SdkType, devInfo: LoginDeviceInfo?)
    }

    /**
     * A false answer dequeues that check and is handled as a NO_CONNECTION. The manager then asks
     * about the following SDK or, when none is left, reports failure.
     */
    interface BeforeConnectCallback {
        //returns true if the given sdk should be tried. If false - it is skipped
        fun beforeConnect(obj: ConnectionChecker, sdk: SdkType): Boolean
    }

    var onStateChangeListener: OnStateChangedListener?
        get() = mOnStateChangedListener
        set(onStateChangedListener) { mOnStateChangedListener = onStateChangedListener }

    var beforeConnectCallback: BeforeConnectCallback?
        get() = mBeforeConnectCallback
        set(beforeConnectCallback) { mBeforeConnectCallback = beforeConnectCallback }

    /**
     * The work runs in doAsync because reporting CONNECTED calls getDeviceInfoFun, which returns 0
     * on the main thread and otherwise blocks for up to 5 s. Logout is requested only after
     * onStateChanged returns, so the channel query still finds the device logged in.
     */
    override fun onDeviceLoginSuccess(funDevice: Device?) {
        if (dev == funDevice) {
            doAsync {
                Log.e(TAG, "SUCCESS")
                FunSupport.getInstance().removeOnFunDeviceLoginListener(this@ConnectionChecker)

                mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, SdkType.FUN)
                FunSupport.getInstance().requestDeviceLogout(dev)
            }
        }
    }

    /**
     * Error codes -11302 and -11301 map to WRONG_CREDENTIAL and end the chain. Any other code,
     * including null, becomes NO_CONNECTION and moves on to the next SDK.
     */
    override fun onDeviceLoginFailed(funDevice: Device?, errCode: Int?) {
        if (dev == funDevice) {
            doAsync {
                Log.e(TAG, "FAILED " + errCode)
                val state =
                    if (errCode == -11302 || errCode == -11301) {
                        ConnectionState.WRONG_CREDENTIAL
                    } else {
                        ConnectionState.NO_CONNECTION
                    }
                mConnectionStateManager?.onStateChanged(state, SdkType.FUN)
                FunSupport.getInstance().removeOnFunDeviceLoginListener(this@ConnectionChecker)
            }
        }
    }

    /**
     * Port 0 is replaced by 34567, while any negative port is kept as it is. connectionType
     * follows the original port: for example, port 0 gives port 34567 with type 4, and port 8000
     * gives type 1. Logout is requested before the listener is registered and the login starts.
     * Because the listener is registered before requestDeviceLogin, a result delivered during that
     * call still reaches this instance.
     */
    fun checkFun() {
        var portFun = port
        if (portFun == 0) {
            portFun = 34567
        }

        dev = Device()
        dev?.channel = 0
        dev?.login = login
        dev?.password = password
        dev?.port = portFun
        dev?.ip = ip.lowercase(Locale.ROOT)
        dev?.zenleroId = ip.lowercase(Locale.ROOT)
        if (port <= 0) {
            dev?.connectionType = 4
        } else {
            dev?.connectionType = 1
        }

        FunSupport.getInstance().requestDeviceLogout(dev)
        FunSupport.getInstance().registerOnFunDeviceLoginListener(this@ConnectionChecker)
        FunSupport.getInstance().requestDeviceLogin(dev)
    }

    /**
     * Blocks the calling thread for up to 5000 ms while it waits for a SystemInfo reply, and
     * returns DigChannel plus VideoInChannel. For example, 4 plus 1 gives 5. It returns 0 on the
     * main thread, on a timeout, or when parsing fails before num is set. If the reply arrives
     * before wait starts, the notify is lost and the full 5 s elapses. num is already set by then,
     * so the count is still correct.
     */
    private fun getChannelsCountFun(): Int {
        var num = 0
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Log.e(TAG, "running on main thread!" + Looper.getMainLooper() + " " + Looper.myLooper())
            return 0
        } else {
            // java.lang.Object is used because Kotlin's Any has no wait or notify.
            val lock = java.lang.Object()

            val onFunDeviceJsonListener: OnFunDeviceJsonListener =
                object : OnFunDeviceJsonListener {
                    override fun onDeviceGetJsonSuccess(strJson: String?) {
                        try {
                            val jsonObject = JSONObject(
                                strJson
                            )
                            // Replies for other configurations return without notifying, so the
                            // waiter keeps waiting for SystemInfo or for the timeout.
                            if (jsonObject.isNull("Name"))
                                return
                            if (jsonObject["Name"] != "SystemInfo")
                                return
                            val systemInfo = jsonObject.getJSONObject("SystemInfo")
                            num =
                                systemInfo.getInt("DigChannel") + systemInfo.getInt("VideoInChannel")
                            Log.e(TAG, Thread.currentThread().id.toString())
                            synchronized(lock) {
                                lock.notifyAll()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                            synchronized(lock) {
                                lock.notifyAll()
                            }
                        }
                    }

                    // Set-config results are not needed for counting channels.
                    override fun onDeviceSetJsonSuccess() {
                    }
                }


            // The JSON listener is registered before the request, so the reply cannot arrive
            // before anything is listening. It is removed after the wait whatever the outcome.
            FunSupport.getInstance().registerOnFunDeviceJSONListener(onFunDeviceJsonListener)
            FunSupport.getInstance()
                .requestDeviceConfigByCommand(dev, "SystemInfo", -1)
            synchronized(lock) {
                lock.wait(5000)
            }
            Log.e(TAG, Thread.currentThread().id.toString())

            FunSupport.getInstance().removeOnFunDeviceJSONListener(onFunDeviceJsonListener)
            return num
        }
    }

    /**
     * Finds the channel count by opening video on candidate channels and waiting up to 2000 ms for
     * a first frame each time. Trace: availableChannels starts as [8, 4]. poll gives maxChannel 8
     * and currentChannel 4+1=5, so channels 5 to 8 are tried as indexes 4 to 7. A frame on any of
     * them returns 8; otherwise the result stays 4. The list then holds one entry, so the loop
     * ends.
     */
    private fun getChannelsCountWifiKit(): Int {
        var returned = 4
        try {
            var mIsPlayong = false
            val lock = java.lang.Object()

            val availableChannels = LinkedList(arrayListOf(8, 4))
            // The renderer calls this on the first frame. It sets the flag before notifying, so
            // the waiter sees the flag once it wakes.
            surface?.mRender?.mFirstFrameListener = object : GLVideoRender.OnRenderFrameListener {
                override fun firstFramePlayed(width: Int, height: Int) {
                    Log.e("getChannelsCountWifiKit", "firstFramePlayed! $width $height")
                    mIsPlayong = true
                    synchronized(lock) {
                        lock.notify()
                    }
                }
            }

            // tries channels from the next smaller splitter count up to this one
            while (availableChannels.size > 1) {
                val maxChannel = availableChannels.poll()
                val currentChannel = availableChannels.first() + 1
                for (i in currentChannel..maxChannel) {
                    Log.e("getChannelsCountWifiKit", "trying $i")
                    surface?.openVideo(
                        1,
                        i - 1,
                        0,
                        false
                    )
                    // Each try waits up to 2 s, so four silent channels take about 8 s.
                    synchronized(lock) {
                        lock.wait(2000)
                    }
                    if (mIsPlayong) {
                        Log.e("getChannelsCountWifiKit", "found! $i")
                        returned = maxChannel
                        break
                    }
                    Log.e("getChannelsCountWifiKit", "It's not $i")
                }
            }
        } catch (ex: Exception) {
            Log.e("getChannelsCountWifiKit", ex.toString())
        }

        Log.e("getChannelsCountWifiKit", "RESULT = $returned")
        // Cleanup runs whether or not a channel was found or an exception occurred.
        surface?.disconnect(0)
        LocalBroadcastManager.getInstance(activity)
            .unregisterReceiver(connectBroadcastReceiver!!) //取消注册
        return returned
    }

    /**
     * With no display surface this SDK cannot be tried, so it reports NO_CONNECTION at once and
     * the chain moves on. Otherwise the result arrives later through ConnectBroadcastReceiver.
     */
    fun checkWifiKit() {
        if (surface == null) {
            mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
            return
        }
        // This local value shadows the property. Port 0 becomes 80, and the stored port is left
        // unchanged for the other SDKs.
        var port = port
        if (port == 0) {
            port = 80
        }
        // The receiver is registered before connect, so a result broadcast sent during the connect
        // call is not missed.
        registerReceiver()
        surface!!.setSplit(0)
        surface!!.setPageCount(1)

        surface?.connect(
            ip + ":" + port,
            ip + ":" + port,
            "$login:$password", 0, 0, false
        )
    }

    /**
     * A synchronous login, since bAsync is false, that blocks for up to 5000 ms on the calling
     * thread. A result above 0 is the login handle. On failure, a last error of 100 maps to
     * WRONG_CREDENTIAL and everything else to NO_CONNECTION. Unlike the other checks, port 0 is
     * passed unchanged.
     */
    fun checkZeno() {
        val jni = ZLNetSDKJni.instance()

        val loginParam = ZLNET_LOGIN_PARAM()
        val deviceInfo = ZLNET_DEVICEINFO()
        loginParam.nLoginMode = 0
        loginParam.bAsync = false
        loginParam.fcallback = this
        loginParam.szIP = ip
        loginParam.nPort = port
        loginParam.szUser = login
        loginParam.szPass = password
        val result = jni.ZLNET_Login(loginParam, 5000, deviceInfo)
        Log.e(TAG, "Channels = ${deviceInfo.nChannelNum}")
        if (result > 0) {
            Log.e("TAG", "success $result")
            // The channel count is stored before CONNECTED is reported, because
            // getDeviceInfo(ZENO) reads mChannels during that call. Logout follows the report.
            mChannels = deviceInfo.nChannelNum
            mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, SdkType.ZENO)
            jni.ZLNET_Logout(result)
        } else {
            if (jni.ZLNET_GetLastError() == 100L) {
                mConnectionStateManager?.onStateChanged(ConnectionState.WRONG_CREDENTIAL, SdkType.ZENO)
            } else {
                mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
            }

            Log.e("TAG", "faile!!!d $result ${jni.ZLNET_GetLastError()}")
        }
    }

    /**
     * Left empty because checkZeno logs in synchronously and reads the result from the return
     * value.
     */
    override fun onLogin(
        lLoginID: Int,
        nErr: ZLNET_LOGIN_ERROR?,
        deviceinfo: ZLNET_DEVICEINFO?,
        userdata: Int
    ) {
    }

    /**
     * Port 0 becomes 9988. The callback is added to JniHandler and filters on the user object
     * passed to rs_device_login, which is this instance. A 10 s TimerTask competes with the
     * callback. Whichever side cancels or runs the task first reports, and the other side returns
     * silently: cancel() returns false once the task has already run or been cancelled.
     */
    fun checkRS() {
        var rsPort = port
        if (rsPort == 0) {
            rsPort = 9988
        }

        val deviceId = JniHandler.rs_create_device()

        val loginCallback = object : JniHandler.JniHandlerConnectionCallback {
            // The parameter is named `this` in backticks. Inside the object, the plain this refers
            // to the callback, not to the checker.
            override fun onConnect(state: JniHandler.JniHandlerConnectionState?, `this`: Any?) {
                if (`this` == this@ConnectionChecker) {
                    // The callback is captured so the doAsync cleanup can remove it from
                    // JniHandler.
                    val callback = this
                    when (state) {
                        JniHandler.JniHandlerConnectionState.CONNECTED -> {
                            // If timeoutTimer is null, ?.cancel() gives null rather than false, so
                            // the callback still reports.
                            if (timeoutTimer?.cancel() == false) return
                            // The channel count is read before the report and before logout and
                            // destroy, while the device handle is still valid.
                            mChannels = JniHandler.rs_get_channel_number(deviceId)
                            mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, SdkType.RS)
                            doAsync {
                                JniHandler.rs_device_logout(deviceId)
                                JniHandler.rs_destroy_device(deviceId)
                                JniHandler.removeCallback(callback)
                            }
                        }
                        JniHandler.JniHandlerConnectionState.WRONG_PASS -> {
                            if (timeoutTimer?.cancel() == false) return
                            mConnectionStateManager?.onStateChanged(ConnectionState.WRONG_CREDENTIAL, SdkType.RS)
                            doAsync {
                                JniHandler.rs_destroy_device(deviceId)
                                JniHandler.removeCallback(callback)
                            }
                            timeoutTimer?.cancel()
                        }
                        JniHandler.JniHandlerConnectionState.FAILED -> {
                            if (timeoutTimer?.cancel() == false) return
                            mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                            doAsync {
                                JniHandler.rs_destroy_device(deviceId)
                                JniHandler.removeCallback(callback)
                            }
                            timeoutTimer?.cancel()
                        }
                    }
                }
            }
        }

        JniHandler.addCallback(loginCallback)

        try {
            val json = JSONObject()
            json.put("ip or id", ip)
            json.put("media port", rsPort)
            json.put("user", login)
            json.put("password", password)
            json.put("ddns id server addr", "")
            json.put("p2p type", "ip")
            json.put("oem type", "default")

            startTime = Calendar.getInstance().timeInMillis

            // The Timer thread is not a daemon, so it keeps running until cancelled. Both the
            // timeout path and the task's cancel() stop it.
            val timer = Timer("timeoutTimer", false)
            val monthlyTask: TimerTask = object : TimerTask() {
                // Cancelling the task also cancels its Timer, so the timer thread ends on the
                // callback path too.
                override fun cancel(): Boolean {
                    timer.cancel()
                    return super.cancel()
                }

                // On timeout, the handle is destroyed and the callback removed before
                // NO_CONNECTION is reported. The report runs on the timer thread, so any next
                // check or the final listener call runs there too.
                override fun run() {
                    timer.cancel()
                    JniHandler.rs_destroy_device(deviceId)
                    JniHandler.removeCallback(loginCallback)
                    mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                }
            }
            // The task is armed and stored before rs_device_login, so a callback fired during that
            // call finds timeoutTimer set and can cancel it.
            timer.schedule(monthlyTask, CONNECTION_TIMEOUT_MSEC.toLong())
            timeoutTimer = monthlyTask

            val result = JniHandler.rs_device_login(deviceId, json.toString(), this)
            Log.e("======", "rs_device_login: $result")
        } catch (ex : JSONException) {
            Log.e(TAG, "checkRS() = $ex")
        }
    }

    /**
     * Reports CONNECTED for the given sdk without contacting the device. For types other than FUN,
     * WIFIKIT, ZENO and RS, getDeviceInfo returns null, so the listener gets no device info.
     */
    fun unknownSdkHandler(sdk: SdkType) {
        mConnectionStateManager?.onStateChanged(ConnectionState.CONNECTED, sdk)
    }

    /**
     * Each entry in the queue is polled off before it runs, so nextSdk always describes the check
     * that is about to be considered. When a check is vetoed, the manager recurses through
     * onStateChanged(NO_CONNECTION) to reach the next one. Example: with [checkFun, checkWifiKit]
     * and a veto on FUN, checkFun is dropped and WIFIKIT is offered next. Each check runs on
     * whatever thread delivered the previous result.
     */
    inner class ConnectionStateManager {
        /**
         * The default order is FUN, WIFIKIT, ZENO, then RS.
         */
        var states = LinkedList<() -> Unit>(listOf(::checkFun, ::checkWifiKit, ::checkZeno, ::checkRS))

        fun start() {
            if (states.isNotEmpty()) {
                if (mBeforeConnectCallback != null) {
                    if (mBeforeConnectCallback?.beforeConnect(this@ConnectionChecker, nextSdk) == true) {
                        states.poll()()
                    }
                    else
                    {
                        states.poll()
                        mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                    }
                }
                else {
                    states.poll()()
                }
            }
        }

        /**
         * For NO_CONNECTION the sdk argument is not used, and an empty queue reports
         * SdkType.UNKNOWN with no device info.
         */
        fun onStateChanged(state: ConnectionState, sdk: SdkType) {
            when (state) {
                ConnectionState.CONNECTED -> {
                    // For FUN this blocks for up to 5 s in getChannelsCountFun, or yields 0
                    // channels when called on the main thread.
                    mOnStateChangedListener?.onStateChanged(state, sdk, getDeviceInfo(sdk))
                }
                ConnectionState.NO_CONNECTION -> {
                    if (states.isNotEmpty()) {
                        if (mBeforeConnectCallback != null) {
                            if (mBeforeConnectCallback?.beforeConnect(this@ConnectionChecker, nextSdk) == true) {
                                states.poll()()
                            }
                            else
                            {
                                states.poll()
                                mConnectionStateManager?.onStateChanged(ConnectionState.NO_CONNECTION, SdkType.UNKNOWN)
                            }
                        }
                        else {
                            states.poll()()
                        }
                    }
                    else {
                        mOnStateChangedListener?.onStateChanged(state, SdkType.UNKNOWN, null)
                    }
                }
                // The remaining SDKs are not tried, because a credential rejection ends the chain.
                ConnectionState.WRONG_CREDENTIAL -> {
                    mOnStateChangedListener?.onStateChanged(state, sdk, null)
                }
                else -> {}
            }
        }

        /**
         * Compares bound references to this instance's check functions. The lambda built in
         * checkGivenSdkOnly matches none and gives UNKNOWN. element() throws on an empty list, so
         * callers check isNotEmpty before reading this.
         */
        val nextSdk: SdkType
            get() {
                val fn = states.element()
                // A bound reference equals another reference to the same function on the same
                // receiver. That is why each check matches only its own entries queued in states.
                if (fn == ::checkFun) {
                    return SdkType.FUN
                }
                if (fn == ::checkWifiKit) {
                    return SdkType.WIFIKIT
                }
                if (fn == ::checkRS) {
                    return SdkType.RS
                }
                if (fn == ::checkZeno) {
                    return SdkType.ZENO
                }
                return SdkType.UNKNOWN
            }
    }

    /**
     * Each call replaces the manager. Callbacks from an earlier run that are still in flight
     * report to whichever manager the field holds when they arrive.
     */
    fun checkConnection() {
        mConnectionStateManager = ConnectionStateManager()
        mConnectionStateManager?.start()
    }

    /**
     * With a single entry in the queue, a failure goes straight to the listener as NO_CONNECTION.
     */
    fun checkConnectionFunOnly() {
        mConnectionStateManager = ConnectionStateManager()
        mConnectionStateManager?.states = LinkedList(listOf(::checkFun))
        mConnectionStateManager?.start()
    }

    /**
     * Known types run only their own check. Any other type queues a lambda that reports CONNECTED
     * through unknownSdkHandler. Because that lambda is not a check reference, nextSdk gives
     * UNKNOWN to the veto callback.
     */
    fun checkGivenSdkOnly(sdk: SdkType) {
        mConnectionStateManager = ConnectionStateManager()
        val state: LinkedList<() -> Unit> =
            when (sdk) {
                SdkType.FUN -> LinkedList(listOf(::checkFun))
                SdkType.WIFIKIT -> LinkedList(listOf(::checkWifiKit))
                SdkType.ZENO -> LinkedList(listOf(::checkZeno))
                SdkType.RS -> LinkedList(listOf(::checkRS))
                else -> {
                    LinkedList(listOf({unknownSdkHandler(sdk)}))
                }
            };
        mConnectionStateManager?.states = state
        mConnectionStateManager?.start()
    }

    /**
     * FUN queries the device live, WIFIKIT, ZENO and RS return the cached mChannels, and any other
     * type gets null.
     */
    fun getDeviceInfo(sdk: SdkType): LoginDeviceInfo? {
        return when(sdk)
        {
            SdkType.FUN -> getDeviceInfoFun()
            SdkType.WIFIKIT -> LoginDeviceInfo(mChannels)
            SdkType.ZENO -> LoginDeviceInfo(mChannels)
            SdkType.RS -> LoginDeviceInfo(mChannels)
            else -> null
        }
    }

    private fun getDeviceInfoFun(): LoginDeviceInfo {
             return LoginDeviceInfo(getChannelsCountFun())
    }

    private fun getDeviceInfoWifi(): LoginDeviceInfo {
        return LoginDeviceInfo(getChannelsCountWifiKit())
    }

    /**
     * Each call creates a new receiver and stores it in connectBroadcastReceiver. Later unregister
     * calls use that field, so the receiver must be registered here before any code unregisters
     * it.
     */
    private fun registerReceiver() {
        connectBroadcastReceiver = ConnectBroadcastReceiver()
        val intentFilter =
            IntentFilter()
        intentFilter.addAction("ja_result_connect") //添加连接设备
        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(connectBroadcastReceiver!!, intentFilter) //注册广播

    }
}
