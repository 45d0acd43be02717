/*
 * Drives a JAGLDisplay surface as an IDevice for a device reached by ip and port: it connects one
 * or several channels, opens live video, searches recorded time ranges and starts archive
 * playback. The constructor captures the local time zone offset in seconds and installs two
 * surface callbacks. One turns record-search results into PlaybackEntry lists for
 * playbackListener, and the other updates lastTime from each decoded frame. login registers the
 * receiver that turns connection broadcasts into ConnectionState changes, and it connects the
 * channels that play, stop, playArchive and logout later act on. mIsLive is set by play,
 * playArchive and negative channel values, and it decides whether lastTime follows the wall clock
 * or the frame timestamps.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.jagles.connect.listener.osd.FrameResultAbs
import com.app.jagles.connect.listener.searchBackTime.SearchRecordTimeAbs
import com.app.jagles.video.GLVideoConnect
import com.app.jagles.view.JAGLDisplay
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * surface is typed Any?, but every method casts it to JAGLDisplay, so a non-null surface of
 * another type fails with ClassCastException on first use.
 */
class DeviceWifiKit(
    val act: Activity,
    var ip: String,
    var port: Int,
    var login: String,
    var password: String,
    var channelsCount: Int,
    val surface: Any?,
    mChannel: Int,
    private val isMac: Boolean,
    private val isCloud: Boolean
) : IDevice {
    override fun isMac() = isMac
    override fun isCloud() = isCloud
    private val TAG = DeviceWifiKit::class.qualifiedName

    /**
     * The constructor value is stored straight into the backing field without running this setter.
     * Non-negative values leave mIsLive as it is.
     */
    var mChannel: Int = mChannel
        set(value) {
            field = value
            // a negative channel switches to live mode
            if (value < 0)
                mIsLive = true
        }

    override var snapshotKey: String = ""

    /**
     * Holds seconds. In live mode it is the wall-clock epoch time, and during archive playback it
     * is the frame time minus currentTimezoneShift.
     */
    var lastTime: Long = 0
    var mIsLive: Boolean = false
    override var cloudTimezoneShift: Long? = null
    override var timezoneShift: Long? = null
    override var userDeviceTimeShift: Long? = null
    /**
     * Picks which record-search results are forwarded to playbackListener. The default keeps both
     * regular and motion records.
     */
    override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

    private var onStateConnectionListener: IDevice.OnStateConnectionListener? = null
    private var settingsListener : IDevice.SettingsListener? = null

    var playbackListener: IDevice.OnPlaybackMap? = null

    private val connectBroadcastReceiver = ConnectBroadcastReceiver()

    var mQuality: Boolean = false

    /**
     * Seconds east of UTC, computed once at construction, so a later daylight-saving change is not
     * picked up.
     */
    private var currentTimezoneShift: Long


    override val activity: Activity
        get() = act

    override fun getView() = surface as View

    override fun getConnection() = DeviceConnection()


    init {
        val cal = Calendar.getInstance()
        val timeZone = cal.timeZone
        var tzOffset: Long
        // DST savings are added only if daylight time is in effect when the object is built. For
        // example, UTC+2 with DST gives (7,200,000 + 3,600,000) / 1000 = 10,800 seconds.
        if (timeZone.inDaylightTime(Date())) {
            tzOffset = (timeZone.rawOffset + timeZone.dstSavings) / 1000L
        } else {
            tzOffset = (timeZone.rawOffset) / 1000L
        }
        currentTimezoneShift = tzOffset


        if (surface != null) {
            (surface as JAGLDisplay).setBorderColor(Color.WHITE)

            // More than 4 channels gives a 4-way split, zero channels gives 0, and anything else
            // gives 1. login and play repeat the same choice.
            if (channelsCount > 4)
                surface.setSplit(4)
            else if (channelsCount == 0)
                surface.setSplit(0)
            else
                surface.setSplit(1)

            surface.setSearchRecordTimeAbs(object : SearchRecordTimeAbs() {
                override fun onSearchRecordTimeCallBack(
                    startTime: Int,
                    endTime: Int,
                    recType: Int,
                    index: Int,
                    end: Int
                ) {
                    // Searches are sent with times moved forward by currentTimezoneShift, so
                    // subtracting it here restores the caller's epoch. For example, 1,000,010,800
                    // with a shift of 10,800 becomes 1,000,000,000, which becomes
                    // 1,000,000,000,000 ms in the entry.
                    val startTime2 = startTime - currentTimezoneShift
                    val endtime2 = endTime - currentTimezoneShift
                    Log.e(
                        TAG,
                        "tut " + startTime2 + " " + endtime2 + " " + recType + " " + index + " " + end
                    )

                    val onePlayback = ArrayList<IDevice.PlaybackEntry>()


                    // For null or REGULAR_AND_MOTION, recType 1 becomes type 1 and anything else
                    // becomes 2. MOTION_ONLY keeps only recType 2. ALARM_ONLY keeps only records
                    // that are neither 1 nor 2 and labels them 2. Any other type leaves the list
                    // empty.
                    when(currentPlaybackType) {
                        null -> {
                            onePlayback.add(IDevice.PlaybackEntry(
                                start = startTime2 * 1000,
                                finish = endtime2 * 1000,
                                type = if(recType == 1) 1 else 2
                            ))
                        }
                        PlaybackType.REGULAR_AND_MOTION -> {
                            onePlayback.add(IDevice.PlaybackEntry(
                                start = startTime2 * 1000,
                                finish = endtime2 * 1000,
                                type = if(recType == 1) 1 else 2
                            ))
                        }
                        PlaybackType.MOTION_ONLY -> {
                            if(recType == 2)
                                onePlayback.add(IDevice.PlaybackEntry(
                                    start = startTime2 * 1000,
                                    finish = endtime2 * 1000,
                                    type = 2
                                ))
                        }
                        PlaybackType.ALARM_ONLY -> {
                            if(recType != 2 && recType !=1)
                                onePlayback.add(
                                    IDevice.PlaybackEntry(
                                        start = startTime2 * 1000,
                                        finish = endtime2 * 1000,
                                        type = 2
                                    )
                                )
                        }
                        else -> {}
                    }
                    // A result with startTime 0 is dropped. Every other result reaches the
                    // listener as its own call with a list of zero or one entries.
                    if(startTime != 0)
                        playbackListener?.onGetPlaybackMap(onePlayback)
                }
            })

            surface.setFrameResultAbs(object : FrameResultAbs() {
                override fun onFrameResultCallBack(
                    FrameSequence: Int,
                    FrameLength: Int,
                    FrameSpan: Long,
                    FrameIndex: Int,
                    FrameType: Int,
                    time: Long
                ) {

                    Log.e(
                        TAG,
                        "current_time " +time + " " + mIsLive+ " "+ currentTimezoneShift
                    )
                    // Live frames set lastTime to the wall clock and ignore the frame time.
                    // Archive frames turn the millisecond time into seconds and remove the zone
                    // shift, so 1,000,010,800,000 ms with a shift of 10,800 gives 1,000,000,000.
                    synchronized(mIsLive) {
                        if (mIsLive)
                            lastTime = Calendar.getInstance().timeInMillis / 1000
                        else
                            lastTime =  time / 1000 - currentTimezoneShift
                    }
                }
            })

        }
    }

    override fun getCurrentTime(): Long {
        return lastTime
    }

    override fun getChannel() = mChannel
    override fun setChannel(channel: Int) {
            mChannel = channel
        }


    override fun getQuality() = mQuality
    override fun setQuality(quality: Boolean) {
            mQuality = quality

        }



    override fun setIpAndPort(ip: String, port: Int) {
        this.ip = ip
        this.port = port
    }



    override fun setSettingsListener(listener: IDevice.SettingsListener?) {
        settingsListener = listener
    }

    override fun setOnStateConnectionListener(listener: IDevice.OnStateConnectionListener?) {
        onStateConnectionListener = listener
    }

    /**
     * This device type never reports analog channels, so the listener always gets an empty list.
     */
    override fun getAnalogChannelList() {
        settingsListener?.onAnalogChannels(arrayListOf())
    }

    /**
     * Monitoring and external-device settings are reported as unsupported, and every other setting
     * falls back to the interface default.
     */
    override fun isSupportSetting(setting: DeviceSettings): Boolean {
        return when(setting) {
            DeviceSettings.MONITORING_SETTINGS -> false
            DeviceSettings.EXTERNAL_DEVICE_SETTINGS -> false
            else -> super.isSupportSetting(setting)
        }
    }

    override fun doPtz(angle: Double, distance: Double, speed: Double) {

    }

    override fun initTimeShift() {

    }

    override fun useConnection(connection: DeviceConnection) {
    }

    /**
     * The receiver is registered before connect is called, so result broadcasts from these
     * connections can be observed. With more than one channel, each index i is connected as both
     * channel and index. Otherwise only index 0 is connected, on mChannel.
     */
    override fun login() {
        (surface as JAGLDisplay).setBorderColor(Color.WHITE)

        registerReceiver()

        if (channelsCount > 4)
            surface.setSplit(4)
        else if (channelsCount == 0)
            surface.setSplit(0)
        else
            surface.setSplit(1)

        if (channelsCount > 1)
            for (i in 0 until channelsCount)
                surface.connect("$ip:$port",
                    "$ip:$port",
                    "$login:$password",
                    i, i, false)
        else
            surface.connect("$ip:$port",  "$ip:$port", "$login:$password", 0, mChannel, false)




    }

    /**
     * The current video is closed first. An explicit quality wins over the stored mQuality, and
     * the choice is saved back. downSampler is the inverse, so high quality (1) opens with 0 and
     * low opens with 1. The multi-channel path always passes 1. In one-play mode only onePlayIndex
     * is opened.
     */
    override fun play(quality: Boolean?) {
        this.stop()
        (surface as JAGLDisplay).setBorderColor(Color.WHITE)
        synchronized(mIsLive){
            mIsLive = true
        }
        val playState = if(quality != null) {
            if(quality) 1 else 0
        }  else {
            if(mQuality) 1 else 0
        }
        mQuality = playState != 0
        val downSampler = playState xor 1
        if (!surface.isOnePlay()) {
            if (channelsCount > 4)
                surface.setSplit(4)
            else if (channelsCount == 0)
                surface.setSplit(0)
            else
                surface.setSplit(1)
            if (channelsCount > 1)
                for (i in 0 until channelsCount)
                    surface.openVideo(1, i, i, false)
            else
                surface.openVideo(downSampler, mChannel, 0, false)
        } else {
            surface.openVideo(downSampler, surface.onePlayIndex,
                surface.onePlayIndex, false)
        }
    }

    /**
     * Mirrors the layout used by play and login: one channel is closed per index.
     */
    override fun stop() {
        surface as JAGLDisplay
        // With at most one channel only mChannel at index 0 is closed.
        if (channelsCount <= 1)
            surface.closeVideo(1, mChannel, 0)
        else
            for (i in 0 until channelsCount)
                surface.closeVideo(1,  i, i)
    }

    /**
     * Disconnects indexes 0 up to max(channelsCount, 1), so index 0 is disconnected even when
     * channelsCount is 0.
     */
    override fun logout() {
        surface as JAGLDisplay
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(connectBroadcastReceiver)
        for (i in 0 until maxOf(channelsCount, 1))
            surface.disconnect(i)
    }

    /**
     * Results arrive asynchronously through the search callback installed in the constructor. The
     * listener is stored for that callback and first gets an empty list. The command-result
     * listeners below only log.
     */
    override fun getPlaybackMap(fromUnixTime: Long, toUnixTime: Long, channel: Int, listener : IDevice.OnPlaybackMap) {
        surface as JAGLDisplay
        playbackListener = listener
        listener.onGetPlaybackMap( arrayListOf())
        // The inputs are milliseconds but currentTimezoneShift is seconds, hence the × 1000. For
        // UTC+3 that adds 10,800,000 ms.
        val fromUnixTime1 = fromUnixTime + currentTimezoneShift * 1000
        val toUnixTime1 = toUnixTime + currentTimezoneShift * 1000
        Log.e(TAG,"START SEARCH $fromUnixTime1 $toUnixTime1")
        // the search is split at the first day boundary after the start
        val mid = fromUnixTime1+86400000 - (fromUnixTime1 %86400000)
        surface.searchRecordTime((fromUnixTime1/1000).toInt(), (mid/1000 -1).toInt(),
            surface.onePlayIndex, surface.onePlayIndex,
            object: GLVideoConnect.OnCommandResultListener {
                override fun onCommandResult(errorNo: Int, aid: Int, sid: Int, errorMsg: String) {
                    Log.e(TAG,"$errorNo $aid $sid $errorMsg")
                }
            }
        )
        surface.searchRecordTime((mid/1000).toInt(), (toUnixTime1/1000).toInt(),
            surface.onePlayIndex, surface.onePlayIndex,
            object: GLVideoConnect.OnCommandResultListener {
                override fun onCommandResult(errorNo: Int, aid: Int, sid: Int, errorMsg: String) {
                    Log.e(TAG,"$errorNo $aid $sid $errorMsg")
                }
            }
        )
        Log.e(TAG,"mid = ${fromUnixTime1/1000} ${toUnixTime1/1000} ${mid/1000} " +
                " ${mid/1000 -1}")
    }

    /**
     * Live mode is cleared before anything else, so frame callbacks start deriving lastTime from
     * frame times. Every channel index is closed and its playback stopped before the new playback
     * starts at onePlayIndex. With zero channels nothing is closed.
     */
    override fun playArchive(startTime: Long, endtime: Long) {
        surface as JAGLDisplay
        synchronized(mIsLive){
            mIsLive = false
        }
        lastTime = startTime
        Log.e(TAG,"IN PLAY ${surface.onePlayIndex} $mChannel $startTime $endtime }")
        for (i in 0 until channelsCount) {
            surface.closeVideo("$ip:$port", 0, i, i)
            surface.stopPlayback(i, i)
        }

        // The zone shift removed from the search results is added back here, so startTime is
        // taken in seconds.
        surface.startPlayback(startTime.toInt() + currentTimezoneShift.toInt(),
            surface.onePlayIndex, surface.onePlayIndex)
        lastTime = startTime
    }

    override fun isLive(): Boolean {
        return mIsLive
    }

    /**
     * The receiver listens only on the app-local broadcast bus, for the single connect-result
     * action.
     */
    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("ja_result_connect")
        LocalBroadcastManager.getInstance(activity).registerReceiver(connectBroadcastReceiver, intentFilter)
    }


    override fun startLiveRec(path: String) {
        surface as JAGLDisplay
        // Recording, like the screenshot below, targets mChannel rather than onePlayIndex.
        surface.startScreenChannelRecord(path, mChannel)
    }

    override fun stopLiveRec() {
        surface as JAGLDisplay
        surface.stopScreenChannelRecord(mChannel)
    }

    override fun getScreenshot(path: String):String {
        surface as JAGLDisplay
        // The capture is written to path plus ".png" at index 0, and that same file name is
        // returned.
        surface.captureImageByIndex("$path.png",0, mChannel)
        return "$path.png"
    }

    override fun shareConnectWith(device: IDevice?) {
        val result : Boolean = when(device) {
            is DeviceWifiKit -> {
                true
            }
            else -> false

        }
    }

    /**
     * Built from ip, port and login only, so the password does not affect it.
     */
    override fun hash(): String {
        return ip+port+login
    }

    /**
     * State 6 reports CONNECTED. States 2, 15, 11 and 12 report NO_CONNECTION. Both cases
     * unregister the receiver, so later broadcasts go unseen until login registers it again. Any
     * other state is only logged.
     */
    private inner class ConnectBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.e(this@DeviceWifiKit.TAG, "onReceive")
            if ("ja_result_connect" == action) {
                val bundle = intent.extras
                if (null != bundle) {
                    val stateInt =
                        bundle.getInt("ja_key_connect_state")
                    val index =
                        bundle.getInt("ja_key_connect_index")
                    val message =
                        bundle.getString("ja_key_connect_message")
                    Log.e(this@DeviceWifiKit.TAG, "connectState-->$stateInt connectKey-->$message")
                    when (stateInt) {
                        6 -> {
                            LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(connectBroadcastReceiver)
                            onStateConnectionListener?.onStateChanged(ConnectionState.CONNECTED)
                        }

                        2, 15, 11, 12 -> {

                            LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(connectBroadcastReceiver)
                            onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
                        }
                    }
                }
            }
        }

    }

}
