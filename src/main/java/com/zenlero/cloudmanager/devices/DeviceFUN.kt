/*
 * Wraps one camera or recorder reached through the FunSupport SDK behind the IDevice interface, so
 * the app drives live view, archive playback, PTZ, settings, firmware upgrade and connection state
 * in one place. The constructor fills a Device record (dev) that nearly every SDK request takes,
 * while all video work goes to the FunVideoView passed in as surface. Replies come back
 * asynchronously through SDK listener objects held as fields, which hand results to whichever app
 * callback (playback map, settings, firmware progress or connection state) was stored just before
 * the request. Most requests therefore follow the same order: store the app callback, register the
 * SDK listener, then send the request; the listener usually unregisters itself once the reply is
 * handled. Timers stop PTZ moves after a delay, fail settings requests after 10 s and delay
 * disconnect errors.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import android.view.View
import com.lib.sdk.struct.SDK_FishEyeFrame
import com.lib.sdk.struct.SDK_FishEyeFrameCM
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device
import com.sdk.funsdk.funsupport.FunDevRecordFile
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceDisconnectionListener
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceFindFileListener
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceJsonListener
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceLoginListener
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceUpdateFirmwareListener
import com.sdk.funsdk.funsupport.FunSupport
import com.sdk.funsdk.funsupport.H264.H264_DVR_FILE_DATA
import com.sdk.funsdk.funsupport.H264.H264_DVR_FINDINFO
import com.sdk.funsdk.funsupport.config.ModifyPassword
import com.sdk.funsdk.funsupport.utils.TalkManager
import com.sdk.funsdk.funvideo.FunStreamType
import com.sdk.funsdk.funvideo.FunVideoView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.math.max
import kotlin.math.min
import com.zenlero.cloudmanager.devices.IDevice.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * surface must be a FunVideoView whenever a video, fisheye, screenshot or recording method is
 * called, because those methods cast it without a check; ip is kept lowercase and is also used as
 * the device's zenleroId.
 */
class DeviceFUN(
    val act: Activity,
    var ip: String,
    var port: Int,
    var login: String,
    var password: String,
    mChannel: Int,
    val surface: Any?,
    private val isMac: Boolean,
    private val isCloud: Boolean
) : IDevice {
    override fun isMac() = isMac
    override fun isCloud() = isCloud
    override var userDeviceTimeShift: Long? = null
    override var timezoneShift: Long? = null
    override var cloudTimezoneShift: Long? = null
    /**
     * Log tag; it holds the fully qualified class name.
     */
    val TAG = DeviceFUN::class.qualifiedName

    /**
     * Set when the SDK reports this device disconnected and cleared by a reconnect or a logout;
     * the delayed disconnect task reads it to decide whether to report an error.
     */
    var disconnectNeedShowError = false

    var dev = Device()

    var mIntercom: TalkManager? = null

    var channels: Int = 1

    /**
     * Picks both the record type used by playArchive and the file types asked for by
     * getPlaybackMap and startLoadArchive, so change it before calling those.
     */
    override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

    override val activity: Activity
        get() = act

    /**
     * Channel used by live view, playback, PTZ, sound and per-channel config requests; setChannel
     * changes it without restarting anything that is already playing.
     */
    var mChannel: Int = mChannel
    /**
     * True only between play and the next stop, playArchive, login, logout or clear; isLive also
     * requires the view to be playing.
     */
    private var mIsLive = false
    /**
     * Stream choice: true selects the main stream and false the secondary stream; play keeps the
     * last value when it is passed null.
     */
    private var mQuality = false
    /**
     * Read by start to choose between logging in and asking for the channel list.
     */
    internal var logged = false

    /**
     * Builds the SDK record from the constructor values; setIpAndPort repeats the same steps when
     * the address changes later.
     */
    init {
        dev = Device()
        dev.channel = 0
        dev.login = login
        dev.password = password
        dev.port = port
        this.ip = this.ip.lowercase()
        dev.ip = this.ip
        dev.zenleroId = this.ip
        // A port of zero or less selects connection type 4 and any positive port selects type 1;
        // playArchive, isSupportSetting and hash rely on this mapping.
        if (this.port <= 0) {
            dev.connectionType = 4
        } else {
            dev.connectionType = 1
        }
    }

    override fun isLive(): Boolean {
        return mIsLive && (surface as FunVideoView).isPlaying
    }

    /**
     * Removing the login listener before registering it again keeps it registered only once, so
     * repeated logins don't deliver each result twice.
     */
    override fun login() {
        mIsLive = false
        FunSupport.getInstance().removeOnFunDeviceLoginListener(onFunDeviceLoginListener)
        FunSupport.getInstance().registerOnFunDeviceLoginListener(onFunDeviceLoginListener)
        FunSupport.getInstance().requestDeviceLogin(dev)
    }

    /** The settings screen calls this before the login (it then waits for CONNECTED) and after it, to read the channel list. */
    override fun start(): Int? {
        // Returns null in both cases because the result arrives later through the connection or
        // settings listener.
        if (logged) getAnalogChannelList() else login()
        return null
    }

    /**
     * Plays recorded video between from and to, which are cut to Int before they reach the SDK; it
     * always uses the main stream whatever the live quality setting is.
     */
    override fun playArchive(from: Long, to: Long) {
        (surface as FunVideoView).visibility = View.VISIBLE
        (surface as FunVideoView).setStreamType(FunStreamType.STREAM_MAIN)
        (surface as FunVideoView).stopPlayback()

        // Gives the stopped playback a short pause before a new playback starts on the same view.
        Thread.sleep(100)
        // Type 4 devices are addressed by ip alone; others by ip and port joined with a colon, for
        // example ip plus ":" plus 34567, or by ip alone when the port is 0.
        val devId = if (dev.connectionType == 4) dev.ip else (if (dev.port != 0) dev.ip + ":" + dev.port else dev.ip)

        // Record type sent to the SDK: ALARM_ONLY sends 1, MOTION_ONLY sends 2, and
        // REGULAR_AND_MOTION or null sends 0.
        when (currentPlaybackType) {
            PlaybackType.ALARM_ONLY -> (surface as FunVideoView).playRecordByTime(
                devId,
                from.toInt(),
                to.toInt(),
                mChannel,
                1
            )
            PlaybackType.MOTION_ONLY -> (surface as FunVideoView).playRecordByTime(
                devId,
                from.toInt(),
                to.toInt(),
                mChannel,
                2
            )
            else -> {
                (surface as FunVideoView).playRecordByTime(
                    devId,
                    from.toInt(),
                    to.toInt(),
                    mChannel,
                    0
                )
            }
        }
        mIsLive = false
    }

    /**
     * Starts live view by stopping any playback, setting the stream from mQuality and connecting
     * the view to ip, port and channel.
     */
    override fun play(quality: Boolean?) {
        quality?.let { mQuality = it }
        (surface as FunVideoView).visibility = View.VISIBLE
        (surface as FunVideoView).setStreamType(if (mQuality) FunStreamType.STREAM_MAIN else FunStreamType.STREAM_SECONDARY)
        (surface as FunVideoView).stopPlayback()
        (surface as FunVideoView).setRealDevice(ip, port, mChannel)
        mIsLive = true
    }

    /**
     * Ends live or archive playback; the SDK session stays logged in.
     */
    override fun stop() {
        (surface as FunVideoView).stopPlayback()
        mIsLive = false
    }

    override fun pause() {
        if ((surface as FunVideoView).isPlaying) {
            (surface as FunVideoView).pause()
        }
    }

    override fun resume() {
        if ((surface as FunVideoView).isPaused) {
            (surface as FunVideoView).resume()
        }
    }

    override fun isPaused(): Boolean = (surface as FunVideoView).isPaused

    /**
     * Clears the error flag last, so a disconnect timer that is still running for this logout
     * finds nothing to report.
     */
    override fun logout() {
        FunSupport.getInstance().requestDeviceLogout(dev)
        logged = false
        mIsLive = false
        clear()
        disconnectNeedShowError = false
    }

    /**
     * Unregisters all five SDK listener objects of this device so no late replies reach its
     * callbacks; the login listener has to be registered again by login.
     */
    override fun clear() {
        mIsLive = false
        FunSupport.getInstance().removeOnFunDeviceFindFileListener(onFunDeviceFindFileListener)
        FunSupport.getInstance().removeOnFunDeviceLoginListener(onFunDeviceLoginListener)
        FunSupport.getInstance()
            .removeOnFunDeviceUpgradeFirmwareListener(onFunDeviceUpdateFirmwareListener)
        FunSupport.getInstance().removeOnFunDeviceJSONListener(onFunDeviceJsonListener)
        FunSupport.getInstance().removeOnFunDeviceDisconnectionListener(onFunDeviceDisconnectionListener)
    }

    /**
     * File type for the first archive search: ALARM_ONLY asks for 1, REGULAR_AND_MOTION and
     * MOTION_ONLY ask for 2, and anything else, including null, asks for 0.
     */
    private val funSdkPlaybackType: Int
        get() {
            when (currentPlaybackType) {
                PlaybackType.ALARM_ONLY -> return 1
                PlaybackType.REGULAR_AND_MOTION, PlaybackType.MOTION_ONLY -> return 2
                else -> {}
            }
            return 0
        }

    /**
     * Asks the device which recordings exist between from and to, given in milliseconds; the
     * answer reaches listener through onFunDeviceFindFileListener, and for REGULAR_AND_MOTION it
     * comes in two batches.
     */
    override fun getPlaybackMap(from: Long, to: Long, channel: Int, listener: OnPlaybackMap) {
        doAsync {
            // The format serves only the log line below.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            Log.e(TAG, "getPlaybackMap22 from ${format.format(from)} to ${format.format(to)}")
            val type = funSdkPlaybackType
            FunSupport.getInstance().registerOnFunDeviceFindFileListener(onFunDeviceFindFileListener)
            // Kept in a field because the find-file listener reads its file type and sends it
            // again for the second search.
            archiveInfo = H264_DVR_FINDINFO()
            archiveInfo?.st_1_nFileType = type
            if (archiveInfo != null) {
                val cal = Calendar.getInstance()
                archiveInfo?.st_0_nChannelN0 = channel
                cal.timeInMillis = from
                archiveInfo?.st_2_startTime!!.st_0_dwYear = cal[Calendar.YEAR]
                // Calendar months start at 0 and the SDK structure wants 1 to 12, so January is
                // sent as 1.
                archiveInfo?.st_2_startTime!!.st_1_dwMonth = cal[Calendar.MONTH] + 1
                archiveInfo?.st_2_startTime!!.st_2_dwDay = cal[Calendar.DAY_OF_MONTH]
                archiveInfo?.st_2_startTime!!.st_3_dwHour = cal[Calendar.HOUR_OF_DAY]
                archiveInfo?.st_2_startTime!!.st_4_dwMinute = cal[Calendar.MINUTE]
                // Start seconds are forced to 0 and end seconds to 59, so whole minutes are
                // searched; 10:15:40 to 10:20:05 becomes 10:15:00 to 10:20:59.
                archiveInfo?.st_2_startTime!!.st_5_dwSecond = 0
                cal.timeInMillis = to
                archiveInfo?.st_3_endTime!!.st_0_dwYear = cal[Calendar.YEAR]
                archiveInfo?.st_3_endTime!!.st_1_dwMonth = cal[Calendar.MONTH] + 1
                archiveInfo?.st_3_endTime!!.st_2_dwDay = cal[Calendar.DAY_OF_MONTH]
                archiveInfo?.st_3_endTime!!.st_3_dwHour = cal[Calendar.HOUR_OF_DAY]
                archiveInfo?.st_3_endTime!!.st_4_dwMinute = cal[Calendar.MINUTE]
                archiveInfo?.st_3_endTime!!.st_5_dwSecond = 59
                // Stored before the request so the listener has somewhere to deliver the result.
                playbackMapListener = listener
                FunSupport.getInstance().requestDeviceFileList(dev, archiveInfo)
            }
        }
    }

    /**
     * Current playback position as reported by the view; initTimeShift compares it with the phone
     * clock in seconds.
     */
    override fun getCurrentTime(): Long = (surface as FunVideoView).position

    /**
     * Starts a zoom with command 9 when zoomDirection is true or 8 when false, at speed 4, then
     * sends the same command with the stop flag after a delay.
     */
    override fun doPtzZoom(zoomDirection: Boolean, zoomValue: Int) {
        val ptzCommand = if (zoomDirection) 9 else 8
        FunSupport.getInstance().requestDevicePTZControl(dev, ptzCommand, false, 4, mChannel)
        // The delay grows with zoomValue and is kept between 200 and 3000 ms: 50 gives 3000 ms, 10
        // gives 600 ms and 2 gives 120, which is raised to 200 ms.
        val cleanAfterTimeout = min(max(200.0, zoomValue * 3000.0 / 50), 3000.0).toInt()

        // Each call uses its own non-daemon timer thread, which the task cancels after sending the
        // stop so the thread ends.
        val ptzEndTimer = Timer("ptzEnd", false)
        ptzEndTimer.schedule(cleanAfterTimeout.toLong()) {
            FunSupport.getInstance().requestDevicePTZControl(
                dev,
                ptzCommand,
                true,
                4,
                mChannel
            )
            ptzEndTimer.cancel()
        }
    }

    /**
     * Turns a joystick angle in degrees plus distance and speed into one directional PTZ move that
     * stops on its own after a delay.
     */
    override fun doPtz(angle: Double, distance: Double, speed: Double) {
        var a = angle.toFloat()
        if (AppSettings.getInstance(activity).ptzReverse)
            // With ptzReverse set the angle turns half a circle, so 90 becomes 270 and the command
            // changes from 3 to 2.
            a = ((a.plus(180) % 360))
//        send command with
//        Left = 1,
//        Right = 0,
//        Top = 2,
//        Bottom = 3,
//        LeftTop = 4,
//        LeftBottom = 5,
//        RightTop = 6,
//        RightBottom = 7
        val ptzCommand = when (a) {
            in 337.5f..360f -> 0
            in 0f..22.5f -> 0
            in 22.5f..67.5f -> 6
            in 67.5f..112.5f -> 3
            in 112.5f..157.5f -> 7
            in 157.5f..202.5f -> 1
            in 202.5f..247.5f -> 5
            in 247.5f..292.5f -> 2
            in 292.5f..337.5f -> 4
            else -> 1000
        }
        // Example: speed 50 and distance 60 give x = 110, which means speed 10 and a 2000 ms move;
        // x = 22 gives speed 2 and 400 ms, raised to the 500 ms minimum.
        val x = speed + distance
        val cleanAfter = x * 2000 / 110.0
        val finalSpeed = min(max(1.0, (x * 10 / 110.0)), 10.0).toInt()
        val cleanAfterTimeout = min(max(500.0, cleanAfter), 2000.0).toInt()

        // Angles outside 0 to 360 fall into the else branch as 1000, and then no command is sent.
        if (ptzCommand != 1000) {
            Log.e("TAAAAAG", "Request command here $ptzCommand  $finalSpeed $cleanAfterTimeout")
            // The false flag starts the move and the timer below sends true with the same command
            // to end it.
            FunSupport.getInstance().requestDevicePTZControl(dev, ptzCommand, false, finalSpeed, mChannel)
            val ptzEndTimer = Timer("ptzEnd", false)
            ptzEndTimer.schedule(cleanAfterTimeout.toLong()) {
                FunSupport.getInstance().requestDevicePTZControl(
                    dev,
                    ptzCommand,
                    true,
                    finalSpeed,
                    mChannel
                )
                ptzEndTimer.cancel()
            }
        }
    }

    /**
     * Sends one PTZ command with the caller's flag as the stop argument, so the caller starts a
     * move with false and ends it with true; the angle maps to commands the same way as in doPtz.
     */
    override fun doPtzSimple(angle: Double, state: Boolean) {
        var a = angle.toFloat()
        if (AppSettings.getInstance(activity).ptzReverse)
            a = ((a.plus(180) % 360))

//        send command with
//        Left = 1,
//        Right = 0,
//        Top = 2,
//        Bottom = 3,
//        LeftTop = 4,
//        LeftBottom = 5,
//        RightTop = 6,
//        RightBottom = 7
        val ptzCommand = when (a) {
            in 337.5f..360f -> 0
            in 0f..22.5f -> 0
            in 22.5f..67.5f -> 6
            in 67.5f..112.5f -> 3
            in 112.5f..157.5f -> 7
            in 157.5f..202.5f -> 1
            in 202.5f..247.5f -> 5
            in 247.5f..292.5f -> 2
            in 292.5f..337.5f -> 4
            else -> 1000
        }
        // There is no range check here, so an angle outside 0 to 360 sends command 1000.
        FunSupport.getInstance().requestDevicePTZControl(dev, ptzCommand, state, 4, mChannel)
    }

    /**
     * Same as doPtzZoom but with a fixed 500 ms zoom step.
     */
    override fun doPtzZoomSimple(zoomDirection: Boolean) {
        val ptzCommand = if (zoomDirection) 9 else 8
        FunSupport.getInstance().requestDevicePTZControl(dev, ptzCommand, false, 4, mChannel)
        val cleanAfterTimeout = 500

        val ptzEndTimer = Timer("ptzEnd", false)
        ptzEndTimer.schedule(cleanAfterTimeout.toLong()) {
            FunSupport.getInstance().requestDevicePTZControl(
                dev,
                ptzCommand,
                true,
                4,
                mChannel
            )
            ptzEndTimer.cancel()
        }
    }

    /**
     * Maintenance is offered only for devices with a positive port (connection type 4 means port
     * zero or less), cloud alarm and cloud reboot only for cloud devices, and other settings fall
     * back to the interface's default.
     */
    override fun isSupportSetting(setting: DeviceSettings): Boolean {
        return when (setting) {
            DeviceSettings.MAINTENANCE -> dev.connectionType != 4
            DeviceSettings.FIRMWARE_UPDATE -> true
            DeviceSettings.CLOUD_ALARM_SETTINGS -> isCloud
            DeviceSettings.CLOUD_REBOOT -> isCloud
            DeviceSettings.VIDEO_SETTINGS -> true
            else -> return super.isSupportSetting(setting)
        }
    }

    /**
     * Switches the stream type of the view without the stop and reconnect that play does.
     */
    override fun setQuality(quality: Boolean) {
        mQuality = quality
        (surface as FunVideoView).setStreamType(if (mQuality) FunStreamType.STREAM_MAIN else FunStreamType.STREAM_SECONDARY)
    }

    override fun getQuality(): Boolean = mQuality

    /**
     * Polls in the background for up to 11 rounds, about one second apart, until the view reports
     * a non-zero position, then stores that position minus the phone's current time in seconds.
     */
    override fun initTimeShift() {
        doAsync {
            userDeviceTimeShift = null
            var loadCount = 10
            // loadCount-- compares the old value, so the rounds run with 10 down to 0 before the
            // loop gives up and leaves the shift null.
            while (userDeviceTimeShift == null && loadCount-- >= 0) {
                if ((surface as FunVideoView).position != 0L) {
                    val timezoneTime = Date().time / 1000
                    val deviceShift = (surface).position
                    userDeviceTimeShift = deviceShift - timezoneTime
                } else userDeviceTimeShift = null
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Saves a snapshot to path with ".jpg" added and returns that full path, or an empty string
     * when captureImage returns null.
     */
    override fun getScreenshot(path: String): String {
        val sshot = path + ".jpg"
        return (surface as FunVideoView).captureImage(sshot)?.let {
            return sshot
        } ?: ""
    }

    override fun startLiveRec(path: String) {
        (surface as FunVideoView).startRecordVideo(path)
    }

    override fun stopLiveRec() {
        (surface as FunVideoView).stopRecordVideo()
    }

    override fun setSound(isEnabled: Boolean) {
        (surface as FunVideoView).setMediaSound(isEnabled, mChannel)
    }

    /**
     * Does nothing while mIntercom is null; otherwise starts the talk thread and mutes the
     * channel's stream sound, which stopIntercom does not turn back on.
     */
    override fun startIntercom() {
        if (mIntercom != null) {
            mIntercom?.onStartThread()
            mIntercom?.onStartTalk()
            (surface as FunVideoView).setMediaSound(false, mChannel)
        }
    }

    override fun stopIntercom() {
        if (mIntercom != null) {
            mIntercom?.onStopThread()
            mIntercom?.onStopTalk()
        }
    }

    /**
     * Maps a playback rate to the SDK speed step; a rate outside the listed ones, such as 3.0,
     * falls back to normal speed 0.
     */
    override fun setPlaySpeed(value: Float) {
        val speedValue =
            when (value) {
                0.125f -> -3
                0.25f -> -2
                0.5f -> -1
                1.0f -> 0
                2.0f -> 1
                4.0f -> 2
                8.0f -> 3
                else -> 0
                // 0 normal
                // 1,2,3  - fast
                // -1,-2,-3 - slow
            }
        Log.e("TT23", "SPEED = $speedValue")
        (surface as FunVideoView).setSpeedSound(speedValue)
    }

    /**
     * Downloads the recording that starts at currentTime, given in seconds, and runs for the given
     * number of minutes into path; progress goes to listener.
     */
    override fun startLoadArchive(
        currentTime: Long,
        minutes: Int,
        path: String,
        listener: ArchiveDownloadListener
    ) {
        val archive = H264_DVR_FINDINFO()
        val cal = Calendar.getInstance()
        archive.st_0_nChannelN0 = mChannel
        // Unlike getPlaybackMap, REGULAR_AND_MOTION asks for file type 0 here, in a single
        // request.
        archive.st_1_nFileType = when (currentPlaybackType) {
            PlaybackType.ALARM_ONLY -> 1
            PlaybackType.MOTION_ONLY -> 2
            else -> 0
        }
        // currentTime is in seconds and Calendar needs milliseconds.
        var time = currentTime * 1000
        cal.timeInMillis = time
        archive.st_2_startTime!!.st_0_dwYear = cal[Calendar.YEAR]
        archive.st_2_startTime!!.st_1_dwMonth = cal[Calendar.MONTH] + 1
        archive.st_2_startTime!!.st_2_dwDay = cal[Calendar.DAY_OF_MONTH]
        archive.st_2_startTime!!.st_3_dwHour = cal[Calendar.HOUR_OF_DAY]
        archive.st_2_startTime!!.st_4_dwMinute = cal[Calendar.MINUTE]
        archive.st_2_startTime!!.st_5_dwSecond = 0
        // Example: minutes = 5 puts the end 300000 ms after the start, and both ends are cut to
        // whole minutes because seconds are set to 0.
        time += minutes * 60 * 1000
        cal.timeInMillis = time
        archive.st_3_endTime!!.st_0_dwYear = cal[Calendar.YEAR]
        archive.st_3_endTime!!.st_1_dwMonth = cal[Calendar.MONTH] + 1
        archive.st_3_endTime!!.st_2_dwDay = cal[Calendar.DAY_OF_MONTH]
        archive.st_3_endTime!!.st_3_dwHour = cal[Calendar.HOUR_OF_DAY]
        archive.st_3_endTime!!.st_4_dwMinute = cal[Calendar.MINUTE]
        archive.st_3_endTime!!.st_5_dwSecond = 0
        FunSupport.getInstance().setArchiveDownloadListener(listener)
        // The returned handle is kept so cancelLoadArchive can stop this download.
        archiveDownloadHandler = FunSupport.getInstance().downloadArchive(dev, archive, path)
    }

    override fun cancelLoadArchive() {
        FunSupport.getInstance().stopDownloadArchive(archiveDownloadHandler)
    }

    /**
     * Callback of the current getPlaybackMap call; it is cleared after the last batch so late
     * replies only unregister the listener.
     */
    private var playbackMapListener: OnPlaybackMap? = null
    private var archiveInfo: H264_DVR_FINDINFO? = null
    private var archiveDownloadHandler = 0

    /**
     * Receives archive search results and turns them into PlaybackEntry lists; for
     * REGULAR_AND_MOTION it sends a second search with file type 0 after the first batch.
     */
    val onFunDeviceFindFileListener: OnFunDeviceFindFileListener =
        object : OnFunDeviceFindFileListener {
            override fun onDeviceFileListChanged(data: Array<H264_DVR_FILE_DATA>?) {
                // Done after this batch when this was already the type 0 search or the mode needs
                // only one search.
                val isEnough = archiveInfo?.st_1_nFileType == 0 || currentPlaybackType != PlaybackType.REGULAR_AND_MOTION
                // Entries from the type 0 search in REGULAR_AND_MOTION mode are tagged 1; all
                // others are tagged 2.
                val type = if (currentPlaybackType == PlaybackType.REGULAR_AND_MOTION && archiveInfo?.st_1_nFileType == 0) 1 else 2

                data?.let {
                    val list = ArrayList<PlaybackEntry>()

                    Log.e(TAG, "Start")
                    for (i in data.indices) {
                        val cal = Calendar.getInstance()
                        cal[Calendar.YEAR] = data[i].st_3_beginTime.st_0_year
                        // Device months run from 1 to 12 and Calendar months from 0 to 11, so 1 is
                        // stored as Calendar January.
                        cal[Calendar.MONTH] = data[i].st_3_beginTime.st_1_month - 1
                        cal[Calendar.DAY_OF_MONTH] = data[i].st_3_beginTime.st_2_day
                        cal[Calendar.HOUR_OF_DAY] = data[i].st_3_beginTime.st_4_hour
                        cal[Calendar.MINUTE] = data[i].st_3_beginTime.st_5_minute
                        cal[Calendar.SECOND] = data[i].st_3_beginTime.st_6_second
                        val beginTime = cal.timeInMillis
                        cal[Calendar.YEAR] = data[i].st_4_endTime.st_0_year
                        cal[Calendar.MONTH] = data[i].st_4_endTime.st_1_month - 1
                        cal[Calendar.DAY_OF_MONTH] = data[i].st_4_endTime.st_2_day
                        cal[Calendar.HOUR_OF_DAY] = data[i].st_4_endTime.st_4_hour
                        cal[Calendar.MINUTE] = data[i].st_4_endTime.st_5_minute
                        cal[Calendar.SECOND] = data[i].st_4_endTime.st_6_second
                        val endTime = cal.timeInMillis

                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        Log.e(TAG, "List from ${format.format(beginTime)}  to ${format.format(endTime)} type $isEnough")
                        list.add(PlaybackEntry(beginTime, endTime, type))
                    }
                    Log.e(TAG, "End ")

                    // With no waiting callback the batch is dropped and the listener unregisters
                    // itself.
                    if (playbackMapListener != null) {
                        playbackMapListener?.onGetPlaybackMap(list)
                        if (isEnough) {
                            playbackMapListener = null
                            doAsync {
                                // Removal is sent to a background thread so it doesn't run inside
                                // the SDK's own listener callback.
                                FunSupport.getInstance().removeOnFunDeviceFindFileListener(onFunDeviceFindFileListener)
                            }
                        } else {
                            // The second search reuses the same time range and channel and only
                            // changes the file type to 0.
                            archiveInfo?.st_1_nFileType = 0
                            FunSupport.getInstance().requestDeviceFileList(dev, archiveInfo)
                        }

                    } else {
                        doAsync {
                            FunSupport.getInstance()
                                .removeOnFunDeviceFindFileListener(onFunDeviceFindFileListener)
                        }
                    }
                }
            }

            // An empty or failed search still gives the callback an empty list, then goes on to
            // the second search or finishes just like a search that returned data.
            override fun onDeviceFileListNotChanged(errCode: Int?) {
                playbackMapListener?.onGetPlaybackMap(ArrayList())
                val isEnough = archiveInfo?.st_1_nFileType == 0 || currentPlaybackType != PlaybackType.REGULAR_AND_MOTION

                if (isEnough) {
                    playbackMapListener = null
                    doAsync {
                        FunSupport.getInstance().removeOnFunDeviceFindFileListener(onFunDeviceFindFileListener)
                    }

                } else {
                    archiveInfo?.st_1_nFileType = 0
                    FunSupport.getInstance().requestDeviceFileList(dev, archiveInfo)
                }
            }

            override fun onDeviceVirtualFileListChanged(files: MutableList<FunDevRecordFile>?) {
            }

            override fun onDeviceVirtualFileListNotChanged(errCode: Int?) {
            }
        }

    // Login results go through DeviceLoginListener; it filters them by this device.
    val onFunDeviceLoginListener: OnFunDeviceLoginListener = DeviceLoginListener(this)

    internal var onStateConnectionListener: OnStateConnectionListener? = null
    /**
     * Sends the old and new password to the device; it changes neither dev.password nor
     * this.password, which updatePassword does.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        val p = ModifyPassword()
        p.PassWord = oldPassword
        p.NewPassWord = newPassword
        FunSupport.getInstance().requestDeviceSetPasswordByJson(dev, p)
    }

    override fun setOnStateConnectionListener(onStateConnectionListener: OnStateConnectionListener?) {
        this.onStateConnectionListener = onStateConnectionListener
    }

    private var firmwareProgressListener: FirmwareProgressListener? = null

    /**
     * Passes each firmware upgrade stage and its progress number to the listener stored by
     * setFirmwareProgressListener; nothing is passed on while that listener is null.
     */
    val onFunDeviceUpdateFirmwareListener = object : OnFunDeviceUpdateFirmwareListener {

        override fun onStartUpgradeFirmware() {
            firmwareProgressListener?.onStart()
        }

        override fun onDownloadFirmware(progress: Int) {
            firmwareProgressListener?.onDownload(progress)
        }

        override fun onUploadFirmware(progress: Int) {
            firmwareProgressListener?.onUpload(progress)
        }

        override fun onUploadFirmwareSuccess() {
            firmwareProgressListener?.onSuccess()
        }

        override fun onStopUpgradeFirmware() {
            firmwareProgressListener?.onStop()
        }
    }

    /**
     * Register the progress listener before the upgrade starts so early stages are not missed; the
     * device is picked by dev.cheatSn.
     */
    override fun updateFirmware(fwPath: String) {
        FunSupport.getInstance()
            .registerOnFunDeviceUpgradeFirmwareListener(onFunDeviceUpdateFirmwareListener)
        FunSupport.getInstance().updateFirmwareFromFile(fwPath, dev.cheatSn)
    }

    override fun setFirmwareProgressListener(listener: FirmwareProgressListener) {
        firmwareProgressListener = listener
    }

    /**
     * Handles every JSON config reply of this device and routes it by its "Name" field to the
     * settings listener, then unregisters itself.
     */
    val onFunDeviceJsonListener: OnFunDeviceJsonListener =
        object : OnFunDeviceJsonListener {
            override fun onDeviceGetJsonSuccess(strJson: String?) {
                try {
                    val obj = JSONObject(strJson)
                    if (!obj.isNull("Name")) {
                        val o: Any = obj.get("Name")
                        // An empty Name is reported as a failure.
                        if (o == "") {
                            settingsListener?.onFailed()
                        } else if (o == "SystemInfo") {
                            val fwVer =
                                obj.getJSONObject("SystemInfo").getString("SoftWareVersion")
                            val fwDate = obj.getJSONObject("SystemInfo").getString("BuildTime")
                            settingsListener?.onFirmwareVersion(fwVer, fwDate)
                        } else if (o == "Camera.Param.[$mChannel]") {
                            // A reply arrived, so the 10 s failure timer of getAnalogChannelList
                            // is stopped if it is still pending.
                            timerTask?.cancel()
                            // Kept so setVideoSettings can send the whole object back with only
                            // the six edited fields changed.
                            videoParamJson =
                                obj.getJSONObject("Camera.Param.[$mChannel]")
                            try {
                                // Parses device values such as "0x00000001"
                                val toHex: (String?) -> Int? = { value ->
                                    value?.removePrefix("0x")?.toLongOrNull(16)?.toInt()
                                }
                                val blc = toHex(videoParamJson?.getString("BLCMode"))
                                val wb = toHex(videoParamJson?.getString("WhiteBalance"))
                                val dnc = toHex(videoParamJson?.getString("DayNightColor"))
                                val isw = videoParamJson?.getInt("IrcutSwap")
                                val flip = toHex(videoParamJson?.getString("PictureFlip"))
                                val mir = toHex(videoParamJson?.getString("PictureMirror"))
                                // A flag counts as on when it is non-zero or can't be read as hex;
                                // day-night color is on only when its value is exactly 2, for
                                // example "0x00000002".
                                val blcBool = blc == null || blc != 0
                                val wbBool = wb == null || wb != 0
                                val dnFlag = dnc != null && dnc == 2
                                // IrcutSwap is read as a plain integer, unlike the hex strings
                                // around it.
                                val swBool = isw != 0
                                val flipBool = flip == null || flip != 0
                                val mirBool = mir == null || mir != 0
                                val res = IDevice.VideoSettings(
                                    blcBool,
                                    wbBool,
                                    dnFlag,
                                    swBool,
                                    flipBool,
                                    mirBool
                                )
                                settingsListener?.onVideoSettings(res)
                            } catch (e: Exception) {
                                Log.e(TAG, "parse param error $e")
                                settingsListener?.onFailed()
                            }
                        } else if (o == "OPStorageManager.[$mChannel]") {
                            // This reply is only logged and is not passed to the settings
                            // listener.
                            val capInfo = obj.getJSONObject("OPStorageManager.[$mChannel]")
                            Log.e(TAG, "CAMERA_PARAM3 $obj")
                        } else if (o == "EncodeCapability") {
                            timerTask?.cancel()
                            val list = ArrayList<Int>()
                            // Parses device values such as "0x00000001"
                            val toHex: (String?) -> Int? = { value ->
                                value?.removePrefix("0x")?.toLongOrNull(16)?.toInt()
                            }
                            val fullInfo = obj.getJSONObject("EncodeCapability")
                            // Collects the index of every channel whose encode power is non-zero
                            // or unreadable; ["0x0", "0x1A0"] gives [1], and a reply without the
                            // array gives an empty list.
                            if (fullInfo.has("MaxEncodePowerPerChannel")) {
                                val capInfo = fullInfo.getJSONArray("MaxEncodePowerPerChannel")
                                for (i in 0 until capInfo.length()) {
                                    val rawItem = toHex(capInfo[i].toString())
                                    if (rawItem == null || rawItem != 0) {
                                        list.add(i)
                                    }
                                }
                            }
                            settingsListener?.onAnalogChannels(list)
                        } else {
                            // An unknown Name returns early, so the listener stays registered and
                            // waits for the reply it expects.
                            return
                        }
                    } else
                        settingsListener?.onFailed()
                } catch (e: Exception) {
                    settingsListener?.onFailed()
                }
                // Runs after every handled reply and after failures, so one registration serves
                // one reply.
                doAsync {
                    FunSupport.getInstance()
                        .removeOnFunDeviceJSONListener(onFunDeviceJsonListener)
                }
            }

            // Save confirmations are passed on without checking which config was written.
            override fun onDeviceSetJsonSuccess() {
                settingsListener?.onSuccess()
            }
        }

    /**
     * Failure timer of the last getAnalogChannelList call; the JSON listener cancels it on a
     * SystemInfo-free reply for video params or encode capability.
     */
    private var timerTask: TimerTask? = null
    internal var settingsListener: SettingsListener? = null

    override fun setSettingsListener(listener: SettingsListener?) {
        settingsListener = listener
    }

    /**
     * Removing all listeners of this type first keeps only one registration, so the reply isn't
     * handled twice.
     */
    override fun requestFirmwareVersion() {
        FunSupport.getInstance().removeAllListenersByType(onFunDeviceJsonListener)
        FunSupport.getInstance().registerOnFunDeviceJSONListener(onFunDeviceJsonListener)
        FunSupport.getInstance().requestDeviceConfigByCommand(
            dev,
            "SystemInfo",
            -1
        )
    }

    private var videoParamJson: JSONObject? = null

    /**
     * Reads the channel's Camera.Param config; the reply fills videoParamJson and reaches the
     * settings listener as VideoSettings.
     */
    override fun getVideoSettings() {
        FunSupport.getInstance().removeAllListenersByType(onFunDeviceJsonListener)
        FunSupport.getInstance().registerOnFunDeviceJSONListener(onFunDeviceJsonListener)
        FunSupport.getInstance().requestDeviceConfigByCommand(
            dev,
            "Camera.Param",
            mChannel
        )
    }

    /**
     * Precondition: a successful getVideoSettings must have stored videoParamJson, because the six
     * flags are written into that object and the whole object is sent back for mChannel.
     */
    override fun setVideoSettings(videoSettings: VideoSettings) {
        videoParamJson?.put("BLCMode", if (videoSettings.blcMode) "0x00000001" else "0x00000000")
        videoParamJson?.put("WhiteBalance", if (videoSettings.whiteBalance) "0x00000001" else "0x00000000")
        videoParamJson?.put("DayNightColor", if (videoSettings.dayNightColor) "0x00000002" else "0x00000000")
        videoParamJson?.put("IrcutSwap", if (videoSettings.ircutSwap) 1 else 0)
        videoParamJson?.put("PictureFlip", if (videoSettings.pictureFlip) "0x00000001" else "0x00000000")
        videoParamJson?.put("PictureMirror", if (videoSettings.pictureMirror) "0x00000001" else "0x00000000")

        FunSupport.getInstance()
            .requestDeviceSetConfigByJSON(
                dev,
                "Camera.Param",
                videoParamJson.toString(),
                mChannel
            )
    }

    /**
     * Asks the device for its encode capability and reports the usable channel indexes, or calls
     * onFailed if no reply stops the timer within 10 s.
     */
    override fun getAnalogChannelList() {
        val settingsTimer = Timer("settingsTimeOut", false)
        val tt = object : TimerTask() {
            override fun run() {
                // The failure is delivered on the UI thread because listeners may update views.
                activity.runOnUiThread {
                    settingsListener?.onFailed()
                }
                settingsTimer.cancel()
            }

            // Cancelling the task also cancels its Timer, so the non-daemon timer thread does not
            // keep running after a reply.
            override fun cancel(): Boolean {
                settingsTimer.cancel()
                return super.cancel()
            }
        }
        // The timer is armed before the request is sent, so even an immediate reply finds a task
        // to cancel.
        settingsTimer.schedule(tt, 10000)
        timerTask = tt
        FunSupport.getInstance().registerOnFunDeviceJSONListener(onFunDeviceJsonListener)
        FunSupport.getInstance().requestDeviceConfigByCommand(
            dev,
            "EncodeCapability",
            -1
        )
    }

    /**
     * Turns SDK reconnect and disconnect events for this device into connection state changes;
     * events for other devices are ignored by the address checks.
     */
    val onFunDeviceDisconnectionListener: OnFunDeviceDisconnectionListener =
        object : OnFunDeviceDisconnectionListener {
            override fun onDeviceReconnect(ipPortStr: String?) {
                Log.e("DeviceFUN", "RECONNECTED! $ipPortStr")
                // The device may report itself as ip:port, bare ip or zenleroId, and all three
                // are accepted.
                if (ipPortStr == "${dev.ip}:${dev.port}" || ipPortStr == dev.ip || ipPortStr == dev.zenleroId)
                    synchronized(disconnectNeedShowError) {
                        disconnectNeedShowError = false
                        onStateConnectionListener?.onStateChanged(ConnectionState.RECONNECTED)
                    }
            }

            override fun onDeviceDisconnect(ipPortStr: String?) {
                Log.e("DeviceFUN", "DISCONNECTED! $ipPortStr")
                if (ipPortStr == "${dev.ip}:${dev.port}" || ipPortStr == dev.ip || ipPortStr == dev.zenleroId) {
                    synchronized(disconnectNeedShowError) {
                        disconnectNeedShowError = true
                    }
                    // NO_CONNECTION is reported only if no reconnect or logout cleared the flag
                    // within 4 s, so short drops stay silent.
                    val disconnectTimer = Timer("disconnectErrorHandler", false)
                    disconnectTimer.schedule(4000) {
                        DisconnectTimerTask(this@DeviceFUN).run()
                        disconnectTimer.cancel()
                    }
                }
            }
        }

    /**
     * Only the stored copies change, for the next login; the device itself is changed through
     * changePassword.
     */
    override fun updatePassword(password: String) {
        dev.password = password
        this.password = password
    }

    override fun is_supporting_fisheye(): Boolean {
        return true
    }

    override fun enter_fisheye_mode() {

    }

    /**
     * Each view type sends the same type and mount values with its own shape code; Default returns
     * the view to the normal surface.
     */
    override fun set_fisheye_type(type: FishEyeTypes) {
        when (type) {
            FishEyeTypes.Sphere -> setFishEyeMode(0, 0x0, 0)
            FishEyeTypes.Cylinder -> setFishEyeMode(0, 0x3, 0)
            FishEyeTypes.View2 -> setFishEyeMode(0, 0x6, 0)
            FishEyeTypes.View4 -> setFishEyeMode(0, 0x7, 0)
            FishEyeTypes.Cylinder_Out -> setFishEyeMode(0, 0x4, 0)
            FishEyeTypes.Default -> (surface as FunVideoView).switchSurfaceview(null)
            else -> {
            }
        }
    }

    /**
     * When the view is not in fisheye mode yet, it first switches to a fisheye surface and applies
     * the parameters only after setOnFishEyeReady fires.
     */
    private fun setFishEyeMode(type: Int, shape: Int, mount: Int) {
        if ((surface as FunVideoView).isInFishEyeMode()) {
            (surface as FunVideoView).setFisheyeParams(type, shape, mount)
        } else {
            val ysParams: SDK_FishEyeFrame = SDK_FishEyeFrameCM()
            (surface as FunVideoView).switchSurfaceview(ysParams)
            (surface as FunVideoView).setOnFishEyeReady {
                (surface as FunVideoView).setFisheyeParams(type, shape, mount)
            }
        }
    }

    override fun exit_fisheye_mode() {
        (surface as FunVideoView).switchSurfaceview(null)
    }

    override fun is_fisheye_enabled(): Boolean {
        return AppSettings.getInstance(activity).fisheyeMode
    }

    /**
     * Playback that is already running keeps its old channel until it is started again.
     */
    override fun setChannel(channel: Int) {
        mChannel = channel
    }

    /**
     * Identity string used by equals and hashCode: ip, port, login and zenleroId joined with no
     * separator, for example "cam" with port 0 and login "admin" gives "cam0admincam".
     */
    override fun hash(): String {
        return ip + port + login + dev.zenleroId
    }

    override fun getChannel(): Int {
        return mChannel
    }

    override fun getConnection(): DeviceConnection {
        return DeviceConnection(0)
    }

    /**
     * Two instances are equal when their hash strings match, whatever their surfaces or playback
     * state are.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is DeviceFUN) {
            hash().compareTo(other.hash()) == 0
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return hash().hashCode()
    }

    override fun getView(): View {
        return surface as View
    }

    /**
     * Keeps dev in step with the new address and picks the connection type again by the same port
     * rule as the constructor.
     */
    override fun setIpAndPort(ip: String, port: Int) {
        this.port = port
        this.ip = ip.lowercase()
        dev.port = this.port
        dev.ip = this.ip
        dev.zenleroId = this.ip
        if (port <= 0) {
            dev.connectionType = 4
        } else {
            dev.connectionType = 1
        }
    }

    override var snapshotKey: String = ""
    override fun useConnection(connection: DeviceConnection) {

    }
}
