/*
 * Wraps one recorder connection behind IDevice and drives it through native JniHandler calls on
 * two handles: device_id for the login and sessPreview for the current live or archive session.
 * login creates the device handle and learns the outcome through loginCallback, guarded by a
 * five-second timer. play and playArchive then open sessions on that handle and bind them to the
 * OpenGL surface. Requests go out as JSON strings, and results such as search hits, download
 * progress and render readiness come back through callbacks added to JniHandler and removed once
 * done. Both handles and the fisheye layout are read and changed under the shared lock, and most
 * commands do nothing while the handle they need is 0.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import android.view.View
import com.example.glsurfaceviewdemo.JniHandler
import com.example.glsurfaceviewdemo.JniHandler.JniHandlerConnectionCallback
import com.example.glsurfaceviewdemo.JniHandler.JniHandlerConnectionState
import com.example.glsurfaceviewdemo.JniHandler.JniHandlerDownloadCallback
import com.example.glsurfaceviewdemo.JniHandler.JniHandlerOnRenderReady
import com.example.glsurfaceviewdemo.JniHandler.JniHandlerSearchPlayback
import com.example.glsurfaceviewdemo.OpenGLSurfaceView
import com.zenlero.cloudmanager.utils.AppSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the address, credentials and channel for one device; surface is cast to OpenGLSurfaceView
 * by the session methods and to a nullable View by getView.
 */
class DeviceRS(val act: Activity, var ip: String, var port: Int, var login: String, var password: String,
               val surface: Any?, var mChannel: Int = 0, private val isMac: Boolean, private val isCloud: Boolean,
               val playbackQuality: Boolean = true) : IDevice {

    override fun isCloud(): Boolean = isCloud

    override fun isMac(): Boolean = isMac

    override val activity: Activity
        get() = act

    /**
     * Offset of the phone's zone from UTC in seconds, set in init; getCurrentTime and
     * initTimeShift subtract it from device clock readings.
     */
    override var timezoneShift: Long? = null

    override var cloudTimezoneShift: Long? = null

    /**
     * Seconds between the zone-corrected device clock and the phone clock, filled in by
     * initTimeShift; stays null until a nonzero device time has been read.
     */
    override var userDeviceTimeShift: Long? = null

    override var snapshotKey: String = ""

    /**
     * Chooses the record type mask that getRsRecordType builds for searches, archive playback and
     * downloads.
     */
    override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

    init {
        val tz = Calendar.getInstance().timeZone
        // Adds the DST saving only while now is in daylight time; for example a rawOffset of
        // 3600000 ms plus a saving of 3600000 ms gives 7200 seconds.
        timezoneShift = if (tz.inDaylightTime(Date())) (tz.rawOffset + tz.getDSTSavings()) / 1000L else tz.rawOffset / 1000L
    }

    private val TAG = DeviceRS::class.qualifiedName
    /**
     * Milliseconds login waits for a final connection state before its timer logs out and reports
     * NO_CONNECTION.
     */
    private val CONNECTION_TIMEOUT_MSEC = 5000

    /**
     * Native device handle from rs_create_device or from another object; 0 means not connected,
     * and most commands check it before calling JniHandler.
     */
    var device_id = 0L
    /**
     * Handle of the open live or archive session, 0 when none; mIsLive tells stop and pause which
     * native call belongs to it.
     */
    var sessPreview = 0L
    /**
     * Handle returned by rs_start_download_by_time; downloadCallback stops it and sets it back to
     * 0 when the download finishes.
     */
    var mDownloadPlaybackHandler = 0L
    private var onStateConnectionListener: IDevice.OnStateConnectionListener? = null
    private var timeoutTimer: TimerTask? = null
    /**
     * True after play and false after playArchive, so stop, pause and resume treat sessPreview as
     * a preview or a playback.
     */
    var mIsLive = true
    /**
     * Playback position in seconds, seeded by playArchive and refreshed by getCurrentTime, which
     * returns it while the session gives no time.
     */
    var mLastTime = 0L
    /**
     * True selects the main stream in play, false the sub stream.
     */
    var mQuality = false
    var mIsPause = false
    var intercomHandler = 0L
    private var archiveDownloadListener: IDevice.ArchiveDownloadListener? = null
    /**
     * Phone time in milliseconds at which the last login request was sent.
     */
    var startTime = 0L
    /**
     * Guards device_id, sessPreview and the other handles against the timer, callback and doAsync
     * threads that also use them.
     */
    var lock: Any = Object()

    private var playbackMapListener: IDevice.OnPlaybackMap? = null


    /**
     * Fisheye layout, sent to the device as its ordinal; kept so restoreFishEyeMode can send it
     * again to a newly opened session.
     */
    var currentFishEyeMode = FISHEYE_COMB_TYPE_E.FISH_CEILING_EYE

    /**
     * Filled by the search callbacks; getPlaybackMap and startLoadArchive replace it with a new
     * list before they search.
     */
    var playbackList = ArrayList<IDevice.PlaybackEntry>()

    /**
     * Passes download progress to archiveDownloadListener, reporting any negative percent as 100.
     */
    var downloadCallback: JniHandlerDownloadCallback = object : JniHandlerDownloadCallback {
        override fun onDownload(percent: Int) {
            if (percent >= 0)
                archiveDownloadListener?.onProgress(percent.toFloat())
            else
                archiveDownloadListener?.onProgress(100f)
            // At -1 or 100 the callback removes itself, then on another thread stops the download,
            // clears its handle and tells the listener it has ended.
            if (percent == -1 || percent == 100) {
                JniHandler.removeCallback(this)
                doAsync {
                    JniHandler.rs_stop_download(mDownloadPlaybackHandler)
                    mDownloadPlaybackHandler = 0L
                    archiveDownloadListener?.onEnd()
                }
            }
        }
    }

    /**
     * Receives connection states after rs_device_login; CONNECTING is ignored, and each final
     * state cancels the timeout and reports to onStateConnectionListener.
     */
    private val loginCallback = object : JniHandlerConnectionCallback {
        override fun onConnect(state: JniHandlerConnectionState?, mThis: Any?) {
            // Ignores any call whose mThis is not this very instance.
            if (mThis !is DeviceRS || mThis != this@DeviceRS) return
            val callback = this
            // Held so the state handling and the reset of device_id cannot interleave with login,
            // logout or commands on the handle.
            synchronized(lock) {
                when (state) {
                    JniHandlerConnectionState.CONNECTED -> {
                        timeoutTimer?.cancel()
                        onStateConnectionListener?.onStateChanged(ConnectionState.CONNECTED)
                        // Removal is handed to another thread instead of being done while this
                        // callback is still running.
                        doAsync {
                            JniHandler.removeCallback(callback)
                        }
                    }
                    JniHandlerConnectionState.CONNECTING -> Unit

                    JniHandlerConnectionState.FAILED -> {
                        timeoutTimer?.cancel()
                        onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
                        // Drops the handle after a failed connect so later commands see no device.
                        device_id = 0L
                        doAsync {
                            JniHandler.removeCallback(callback)
                        }
                        Log.e(TAG, "FAILED1")
                    }
                    JniHandlerConnectionState.WRONG_PASS -> {
                        timeoutTimer?.cancel()
                        onStateConnectionListener?.onStateChanged(ConnectionState.WRONG_CREDENTIAL)
                        // Captures the failed handle so the background destroy acts on it even if
                        // login has set a new device_id by then; device_id and the callback are
                        // cleared only if the field still holds that handle.
                        val wrongId = device_id
                        doAsync {
                            val cleared = synchronized(lock) {
                                JniHandler.rs_destroy_device(wrongId)
                                (device_id == wrongId).also { if (it) device_id = 0L }
                            }
                            if (cleared) JniHandler.removeCallback(callback)
                        }
                        Log.e(TAG, "FAILED2")
                    }
                    else -> Unit
                }
            }
        }
    }


    /**
     * Starts a fresh connection: drops the old handle, registers loginCallback, arms the timeout,
     * then creates a device and sends the login JSON. The outcome arrives later in loginCallback.
     */
    override fun login() {
        try {
            // logout also removes loginCallback, so it has to run before addCallback here.
            logout()
            JniHandler.addCallback(loginCallback)
            timeoutTimer?.cancel()
            // Non-daemon timer; if no final state cancels it within 5000 ms, it logs out and
            // reports NO_CONNECTION.
            timeoutTimer = Timer("timeoutTimer", false).schedule(CONNECTION_TIMEOUT_MSEC.toLong()) {
                logout()
                onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
                Log.e(TAG, "FAILED3")
            }
            synchronized(lock) {
                // The new handle is stored before the login request, so loginCallback and the
                // timer see it.
                device_id = JniHandler.rs_create_device()

                val jo = JSONObject()
                jo.put("ip or id", ip)
                jo.put("media port", port)
                jo.put("user", login)
                jo.put("password", password)
                // Connects by plain IP, with no DDNS server address.
                jo.put("ddns id server addr", "")
                jo.put("p2p type", "ip")
                jo.put("oem type", "default")

                startTime = Calendar.getInstance().timeInMillis
                // The call's return value is only written to the log.
                Log.e("======", "rs_device_login: " + (JniHandler.rs_device_login(device_id, jo.toString(), this)))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "checkRS() = $e")
        }
    }

    /**
     * Reuses another DeviceRS's native device handle so both objects act on one login; other
     * IDevice types leave device_id unchanged.
     */
    override fun shareConnectWith(device: IDevice?) {
        if (device is DeviceRS) {
            device_id = device.device_id
        }
    }

    /**
     * Opens a live preview on mChannel for the current device handle and shows it on the surface.
     */
    override fun play(quality: Boolean?) {
        val view = surface as OpenGLSurfaceView
        try {
            // Closes any earlier session first, so at most one session is bound to the view.
            stop()
            synchronized(lock) {
                mIsLive = true
                // A null argument keeps the quality already stored.
                if (quality != null)
                    mQuality = quality
                val qual = if (mQuality) "main stream" else "sub stream"

                val jo = JSONObject()
                jo.put("channel", mChannel)
                jo.put("stream type", qual)
                jo.put("auto connect", true)
                // The returned session handle drives all later preview, sound, record and fisheye
                // calls.
                sessPreview = JniHandler.rs_start_preview(device_id, jo.toString(), this)
                view.SetPreviewID(sessPreview)
                // Queues sending the stored fisheye layout again once the new session renders.
                restoreFishEyeMode()
                Log.e(TAG, "rs_start_preview:" + sessPreview)
            }
        } catch (e: JSONException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Unbinds the view before closing the session, then clears sessPreview so later calls treat
     * the stream as closed.
     */
    override fun stop() {
        val view = surface as OpenGLSurfaceView
        synchronized(lock) {
            if (sessPreview != 0L) {
                view.SetPreviewID(0L)
                if (mIsLive) JniHandler.rs_stop_preview(sessPreview) else JniHandler.rs_stop_playback(sessPreview)
                sessPreview = 0L
            }
        }
    }

    /**
     * A live preview is closed outright and reopened by resume, while archive playback is paused
     * in place through its play mode. mIsPause is set only when a session was open.
     */
    override fun pause() {
        val view = surface as OpenGLSurfaceView
        synchronized(lock) {
            if (sessPreview != 0L) {
                if (mIsLive) {
                    view.SetPreviewID(0L)
                    JniHandler.rs_stop_preview(sessPreview)
                    sessPreview = 0L
                } else {
                    val jo = JSONObject()
                    jo.put("operation type", "pause")
                    JniHandler.rs_set_play_mode(sessPreview, jo.toString())
                }
                mIsPause = true
            }
        }
    }

    /**
     * Live streams restart through play; archive sessions switch back to normal speed. mIsPause is
     * cleared in both cases.
     */
    override fun resume() {
        synchronized(lock) {
            if (mIsLive) play() else
                if (sessPreview != 0L) {
                    val jo = JSONObject()
                    jo.put("operation type", "normal")
                    JniHandler.rs_set_play_mode(sessPreview, jo.toString())
                }
            mIsPause = false
        }
    }

    override fun setPlaySpeed(speed: Float) { // 0.125 ( factor 8) 0.25 0.5 1 2 4 8
        // Any other value, such as 3.0, falls back to normal.
        val playSpeed = when (speed) {
            0.125f -> "8 times slower"
            0.25f -> "4 times slower"
            0.5f -> "2 times slower"
            1.0f -> "normal"
            2.0f -> "2 times faster"
            4.0f -> "4 times faster"
            8.0f -> "8 times faster"
            else -> "normal"
        }

        synchronized(lock) {
            if (sessPreview != 0L) {
                val jo = JSONObject()
                jo.put("operation type", playSpeed)
                JniHandler.rs_set_play_mode(sessPreview, jo.toString())
            }
        }
    }

    override fun isPaused(): Boolean = mIsPause

    /**
     * Removes loginCallback before taking the lock, then logs out and clears device_id; an open
     * session handle is left as it is.
     */
    override fun logout() {
        JniHandler.removeCallback(loginCallback)
        synchronized(lock) {
            if (device_id != 0L) {
                JniHandler.rs_device_logout(device_id)
                device_id = 0L
            }
        }
    }

    private val normalRecord: Long = 1
    private val motionRecord: Long = 4
    /**
     * All 32 bits set, so every record type is requested.
     */
    private val allRecord: Long = 0xFFFFFFFF

    // Record type bitmask sent to the device search
    private fun getRsRecordType() = when(currentPlaybackType) {
        PlaybackType.REGULAR_AND_MOTION -> allRecord
        PlaybackType.MOTION_ONLY -> motionRecord
        // Clears the normal and motion bits from the full mask: 0xFFFFFFFF and not 4 and not 1
        // gives 0xFFFFFFFA, leaving every other type.
        PlaybackType.ALARM_ONLY -> allRecord and (motionRecord.inv()) and (normalRecord.inv())
        // No type selected means all records.
        null -> allRecord
    }

    /**
     * Runs two day searches, the first from midnight of to's day up to to, and the second, started
     * from onEnd, from the time from to the end of that day. It then reports the combined list
     * once. Times here are milliseconds.
     */
    override fun getPlaybackMap(from: Long, to: Long, channel: Int, listener: IDevice.OnPlaybackMap) {
        playbackMapListener = listener
        // Formats in the phone's default zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = to
        val endTime = dateFormat.format(calendar.time)
        // Moves the calendar back to midnight of to's day for the first search's begin time.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startTime = dateFormat.format(calendar.time)
        val recordType: Long = getRsRecordType()

        val jo = JSONObject()
        jo.put("channel", channel)
        jo.put("stream type", "main stream")
        jo.put("record type", recordType)
        jo.put("begin time", startTime)
        jo.put("end time", endTime)

        // True during the first search; onEnd uses it to start the second search exactly once.
        var dayIterationFlag = true

        val playbackCallback = object : JniHandlerSearchPlayback {
            // Alarm type 1 keeps type 1; every other type is stored as 2.
            override fun onFound(sDateTime: Long, eDateTime: Long, alarmType: Int, index: Long) {
                playbackList.add(IDevice.PlaybackEntry(sDateTime, eDateTime,
                        if (alarmType == 1) 1 else 2))
            }
            override fun onEnd() {
                if (dayIterationFlag) {
                    dayIterationFlag = false
                    // Reuses the same calendar and JSON: begin becomes from's exact time and end
                    // becomes 23:59:59 of from's day.
                    calendar.timeInMillis = from
                    jo.put("begin time", dateFormat.format(calendar.time))
                    calendar.set(Calendar.HOUR_OF_DAY, 23)
                    calendar.set(Calendar.MINUTE, 59)
                    calendar.set(Calendar.SECOND, 59)
                    calendar.set(Calendar.MILLISECOND, 999)
                    jo.put("end time", dateFormat.format(calendar.time))
                    // The second search starts on another thread, under the lock.
                    doAsync {
                        synchronized(lock) {
                            JniHandler.rs_search_record_by_day(device_id, jo.toString(), null)
                        }
                    }
                } else {
                    // After the second search ends, the listener gets the list collected by both
                    // searches.
                    playbackMapListener?.onGetPlaybackMap(playbackList)
                    val callback = this
                    doAsync {
                        JniHandler.removeCallback(callback)
                    }
                }
            }
        }
        // Registered before the search starts; it is removed again at once if there is no device
        // handle, and in that case the listener is never called.
        JniHandler.addCallback(playbackCallback)
        val started = synchronized(lock) {
            if (device_id != 0L) {
                // A new list for each map, so entries from an earlier search do not carry over.
                playbackList = ArrayList()
                JniHandler.rs_search_record_by_day(device_id, jo.toString(), null)
                true
            } else false
        }
        if (!started) JniHandler.removeCallback(playbackCallback)

    }

    /**
     * Plays recordings of mChannel between from and to, given in seconds, replacing any open
     * session.
     */
    override fun playArchive(from: Long, to: Long) {
        // getCurrentTime returns this start position until the session reports a time.
        mLastTime = from
        try {
            stop()
            val view = surface as OpenGLSurfaceView
            synchronized(lock) {
                if (device_id != 0L) {
                    // Marks the session as playback so stop, pause and resume use the playback
                    // calls.
                    mIsLive = false
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val calendar = Calendar.getInstance()
                    // Seconds are turned into milliseconds before formatting in the phone's zone.
                    calendar.timeInMillis = from * 1000L
                    val startTime = dateFormat.format(calendar.time)
                    calendar.timeInMillis = to * 1000L
                    val endTime = dateFormat.format(calendar.time)

                    val jo = JSONObject()
                    val recordType: Long = getRsRecordType()
                    jo.put("channel", mChannel)
                    jo.put("stream type", "main stream")
                    jo.put("record type", recordType)
                    jo.put("begin time", startTime)
                    jo.put("end time", endTime)

                    // The playback handle replaces the preview handle in sessPreview and is bound
                    // to the view.
                    sessPreview = JniHandler.rs_start_remote_playback(device_id, jo.toString(), this)
                    view.SetPreviewID(sessPreview)
                    restoreFishEyeMode()
                }
            }
        } catch (e: JSONException) {
            Log.e("TTT", e.toString())
        }
    }

    /**
     * Does nothing unless is_fisheye_enabled is true; each call registers its own render-ready
     * callback.
     */
    private fun restoreFishEyeMode() {
        if (is_fisheye_enabled()) {
            JniHandler.addCallback(object : JniHandlerOnRenderReady {
                override fun onReady(surface_id: Long) {
                    val callback = this
                    doAsync {
                        // Acts only when the ready surface is the current session. The callback
                        // stays registered until such a surface is ready, then the mode is applied
                        // 2000 ms later if that surface is still the current session.
                        if (surface_id == sessPreview) {
                            // The wait runs outside the lock, so other commands are not blocked,
                            // and the session is checked again under the lock because it may have
                            // changed meanwhile.
                            Thread.sleep(2000)
                            synchronized(lock) {
                                if (surface_id == sessPreview)
                                    JniHandler.rs_set_fishsye_mode(sessPreview, currentFishEyeMode.ordinal)
                            }
                            JniHandler.removeCallback(callback)
                        }
                    }
                }
            })
        }
    }

    override fun isLive(): Boolean = mIsLive


    /**
     * Reads the session clock in milliseconds, converts it to seconds and removes timezoneShift.
     * For example, a reading of 1000007200000 ms with a 7200 s shift gives mLastTime 1000000000.
     * With no session, or a reading of 0, it returns the last stored position.
     */
    override fun getCurrentTime(): Long {
        var timePlayer =
                synchronized(lock) {
                    when (sessPreview) {
                        0L -> 0L
                        else -> JniHandler.rs_get_current_time_millisecond(sessPreview) / 1000
                    }
                }
        if (timePlayer != 0L)
            mLastTime = timePlayer - (timezoneShift ?: 0L)
        val formatC = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        Log.e(TAG, "devTime = ${formatC.format(timePlayer * 1000)} $mLastTime time print =" +
                " ${formatC.format(mLastTime * 1000)} timezone= ${timezoneShift} " +
                "deviceTimeshift = $userDeviceTimeShift timezoneShift = $timezoneShift")
        return mLastTime
    }

    override fun setOnStateConnectionListener(onStateConnectionListener: IDevice.OnStateConnectionListener?) {
        this.onStateConnectionListener = onStateConnectionListener
    }

    /**
     * The device writes the picture for an open session; the .jpg path is returned whether or not
     * a session exists.
     */
    override fun getScreenshot(path: String): String {
        val jo = JSONObject()
        jo.put("picture name", "$path.jpg")
        synchronized(lock) {
            if (sessPreview != 0L)
                JniHandler.rs_capture_picture(sessPreview, jo.toString())
        }
        return "$path.jpg"
    }

    /**
     * The same path is passed as both the file name and the picture name; nothing is sent without
     * a session.
     */
    override fun startLiveRec(path: String) {
        val jo = JSONObject()
        jo.put("file name", path)
        jo.put("picture name", path)
        synchronized(lock) {
            if (sessPreview != 0L)
                JniHandler.rs_start_record(sessPreview, jo.toString())
        }
    }

    override fun stopLiveRec() {
        synchronized(lock) {
            if (sessPreview != 0L)
                JniHandler.rs_stop_record(sessPreview)
        }
    }

    override fun setQuality(quality: Boolean) {
        mQuality = quality
    }

    /**
     * On a background thread, reads the session clock once a second, for at most 11 tries, until a
     * nonzero time gives userDeviceTimeShift.
     */
    override fun initTimeShift() {
        doAsync {
            userDeviceTimeShift = null
            var i = 10
            var devTime = 0L
            while (userDeviceTimeShift == null) {
                // With i starting at 10, tries run for i = 10 down to 0, then the loop stops.
                if (i-- < 0) break
                synchronized(lock) {
                    if (sessPreview != 0L) {
                        devTime = JniHandler.rs_get_current_time_millisecond(sessPreview)
                    }
                }
                if (devTime != 0L)
                    // Example: device 1000007260000 ms, shift 7200 s and phone 1000000000000 ms
                    // give (1000007260000 - 7200000 - 1000000000000) / 1000 = 60 seconds.
                    userDeviceTimeShift = (devTime - (timezoneShift ?: 0L) * 1000 - Date().time) / 1000
                Thread.sleep(1000)
            }
        }
    }

    override fun getQuality(): Boolean = mQuality

    /**
     * Sound is switched on the open session only; without one, nothing happens.
     */
    override fun setSound(isSoundOn: Boolean) {
        synchronized(lock) {
            if (sessPreview != 0L) {
                if (isSoundOn)
                    JniHandler.rs_open_sound(sessPreview)
                else
                    JniHandler.rs_close_sound(sessPreview)
            }
        }
    }

    /**
     * Opens half-duplex talk at 8000 Hz to mChannel and keeps the handle for stopIntercom.
     */
    override fun startIntercom() {
        val jo = JSONObject()
        jo.put("channel", mChannel)
        jo.put("talk mode", "half duplex")
        jo.put("sample rate", 8000)
        synchronized(lock) {
            if (device_id != 0L) {
                intercomHandler = JniHandler.rs_start_talk_to_channel(device_id, jo.toString(), null)
            }
        }

    }

    /**
     * Stops talk only if a talk handle exists, then clears it so a second call does nothing.
     */
    override fun stopIntercom() {
        synchronized(lock) {
            if (intercomHandler != 0L) {
                JniHandler.rs_stop_talk(intercomHandler)
                intercomHandler = 0L
            }
        }
    }

    /**
     * Starts a zoom, then sends the same command with flag stop after a delay taken from
     * zoomValue.
     */
    override fun doPtzZoom(zoomDirection: Boolean, zoomValue: Int) {
        val opDir = if (zoomDirection) "zoom in" else "zoom out"
        Log.e("IN_ZOOM", "ZOOM START $zoomValue")

        val jo = JSONObject()
        jo.put("ptz type", "normal")
        jo.put("channel", mChannel)
        jo.put("operation", opDir)
        jo.put("speed", 10)
        jo.put("flag", "start")

        // The delay is 3000 * zoomValue / 50 ms, kept within 200..3000; for example, 10 gives 600
        // ms, and 1 gives 60, which is raised to 200.
        val distanceInt = (3000.0 * zoomValue.toDouble() / 50.0).coerceAtLeast(200.0).coerceAtMost(3000.0).toLong()
        Log.e(TAG, "distanceInt = $distanceInt")
        synchronized(lock) {
            if (device_id != 0L) {
                JniHandler.rs_ptz_control(device_id, jo.toString())
            }
        }

        // One timer per call, and its task cancels the timer after sending stop so the timer
        // thread can end.
        val ptzEndTimer = Timer("ptzEnd", false)
        ptzEndTimer.schedule(distanceInt) {
            synchronized(lock) {
                if (device_id != 0L) {
                    jo.put("flag", "stop")
                    JniHandler.rs_ptz_control(device_id, jo.toString())
                }
            }
            ptzEndTimer.cancel()
        }
    }

    /**
     * Maps the angle to one of eight directions in 45-degree sectors, starts moving at a scaled
     * speed, and sends stop after a delay taken from distance.
     */
    @Throws(JSONException::class)
    override fun doPtz(angle: Double, distance: Double, speed: Double) {
        var angle = angle
        // With ptzReverse the direction flips, so 30 becomes 210, which falls in down left.
        angle=if (AppSettings.getInstance(activity).ptzReverse) (angle + 180) % 360 else angle
        val jo = JSONObject()
        val angleF = angle.toFloat()
        // Sectors are tested in order, so a border value such as 22.5 takes the first match, up;
        // angles outside 0..360 give unknown, and no command is sent.
        val operationType = when {
            (360 - 22.5f <= angleF) && (angleF <= 360f) -> "up"
            (0f <= angleF) && (angleF <= 22.5f)                   -> "up"
            (45f - 22.5f <= angleF) && (angleF <= 45f + 22.5f)    -> "up right"
            (90f - 22.5f <= angleF) && (angleF <= 90f + 22.5f)    -> "right"
            (135f - 22.5f <= angleF) && (angleF <= 135f + 22.5f)  -> "down right"
            (180f - 22.5f <= angleF) && (angleF <= 180f + 22.5f)  -> "down"
            (225f - 22.5f <= angleF) && (angleF <= 225f + 22.5f)  -> "down left"
            (270f - 22.5f <= angleF) && (angleF <= 270f + 22.5f)  -> "left"
            (315f - 22.5f <= angleF) && (angleF <= 315f + 22.5f)  -> "up left"
            else -> "unknown"
        }
        // speed 5 gives 50; values below 3 become 30 and values above 8 become 80.
        val jspeed = (speed * 10).coerceAtLeast(30.0).coerceAtMost(80.0).toInt()
        // distance 30 gives 600 ms; the delay stays within 500..1000 ms.
        val distanceInt = (distance * 20).coerceAtLeast(500.0).coerceAtMost(1000.0).toInt()
        Log.e(TAG, "ptz = $jspeed $distanceInt $operationType")

        jo.put("ptz type", "normal")
        jo.put("channel", mChannel)
        jo.put("operation", operationType)
        jo.put("speed", jspeed )

        if (operationType != "unknown") {
            jo.put("flag", "start")
            synchronized(lock) {
                if (device_id != 0L) {
                    JniHandler.rs_ptz_control(device_id, jo.toString())
                }
            }

            val ptzEndTimer = Timer("ptzEnd", false)
            ptzEndTimer.schedule(distanceInt.toLong()) {
                jo.put("flag", "stop")
                synchronized(lock) {
                    if (device_id != 0L) {
                        JniHandler.rs_ptz_control(device_id, jo.toString())
                    }
                }
                ptzEndTimer.cancel()
            }
        }
    }

    /**
     * Uses the same angle sectors as doPtz at a fixed speed 30; state false sends start and true
     * sends stop, with no timer.
     */
    override fun doPtzSimple(angle: Double, state: Boolean) {
        var angle = angle
        angle=if (AppSettings.getInstance(activity).ptzReverse) (angle + 180) % 360 else angle
        val jo = JSONObject()
        val angleF = angle.toFloat()
        val operationType = when {
            (360 - 22.5f <= angleF) && (angleF <= 360f) -> "up"
            (0f <= angleF) && (angleF <= 22.5f)                   -> "up"
            (45f - 22.5f <= angleF) && (angleF <= 45f + 22.5f)    -> "up right"
            (90f - 22.5f <= angleF) && (angleF <= 90f + 22.5f)    -> "right"
            (135f - 22.5f <= angleF) && (angleF <= 135f + 22.5f)  -> "down right"
            (180f - 22.5f <= angleF) && (angleF <= 180f + 22.5f)  -> "down"
            (225f - 22.5f <= angleF) && (angleF <= 225f + 22.5f)  -> "down left"
            (270f - 22.5f <= angleF) && (angleF <= 270f + 22.5f)  -> "left"
            (315f - 22.5f <= angleF) && (angleF <= 315f + 22.5f)  -> "up left"
            else -> "unknown"
        }
        val jspeed = 30
        jo.put("ptz type", "normal")
        jo.put("channel", mChannel)
        jo.put("operation", operationType)
        jo.put("speed", jspeed)

        if (operationType != "unknown") {
            jo.put("flag", if (!state) "start" else "stop")
            synchronized(lock) {
                if (device_id != 0L) {
                    JniHandler.rs_ptz_control(device_id, jo.toString())
                }
            }
        }
    }

    /**
     * Zooms at speed 50 and sends stop 500 ms later from a one-shot timer.
     */
    override fun doPtzZoomSimple(zoomDirection: Boolean) {
        val opDir = if (zoomDirection) "zoom in" else "zoom out"
        Log.e("IN_ZOOM", "ZOOM START $zoomDirection")

        val jo = JSONObject()
        jo.put("ptz type", "normal")
        jo.put("channel", mChannel)
        jo.put("operation", opDir)
        jo.put("speed", 50)
        jo.put("flag", "start")

        synchronized(lock) {
            if (device_id != 0L) {
                JniHandler.rs_ptz_control(device_id, jo.toString())
            }
        }

        val ptzEndTimer = Timer("ptzEnd", false)
        ptzEndTimer.schedule(500) {
            synchronized(lock) {
                if (device_id != 0L) {
                    jo.put("flag", "stop")
                    JniHandler.rs_ptz_control(device_id, jo.toString())
                }
            }
            ptzEndTimer.cancel()
        }
    }

    /**
     * Searches recordings from currentTime, given in seconds, for the given minutes. A found
     * record starts a download of that time range into path, and progress then flows through
     * downloadCallback.
     */
    override fun startLoadArchive(
            currentTime: Long,
            minutes: Int,
            path: String,
            listener: IDevice.ArchiveDownloadListener
    ) {
        archiveDownloadListener = listener

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime * 1000
        val startTime = dateFormat.format(calendar.time)
        // Advances by minutes in milliseconds; for example, 5 minutes adds 300000 ms.
        calendar.timeInMillis += minutes * 60 * 1000
        val endTime = dateFormat.format(calendar.time)

        val callback = object : JniHandlerSearchPlayback {
            override fun onFound(sDateTime: Long, eDateTime: Long, alarmType: Int, index: Long) {
                archiveDownloadListener?.onStart()

                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = currentTime*1000
                val startTime = dateFormat.format(calendar.time)
                calendar.timeInMillis = currentTime*1000 + minutes * 60 * 1000
                val endTime = dateFormat.format(calendar.time)

                val jo = JSONObject()
                // The index from the search result picks which recording to download.
                jo.put("index", index)
                jo.put("file name", path)
                jo.put("begin time", startTime)
                jo.put("end time", endTime)
                // Registered before the download starts, so progress is reported.
                JniHandler.addCallback(downloadCallback)
                synchronized(lock) {
                    if (device_id != 0L) {
                        mDownloadPlaybackHandler = JniHandler.rs_start_download_by_time(device_id, jo.toString(), null)
                    }
                }
                val callback = this
                // The search callback removes itself after starting a download.
                doAsync { JniHandler.removeCallback(callback) }
            }
            override fun onEnd() {
                val callback = this
                doAsync { JniHandler.removeCallback(callback) }
            }
        }
        JniHandler.addCallback(callback)
        // Replaces the shared list, which this search's callback does not fill.
        playbackList = ArrayList()

        val jo = JSONObject()
        val recordType: Long = getRsRecordType()
        jo.put("channel", mChannel)
        jo.put("stream type", "main stream")
        jo.put("record type", recordType)
        jo.put("begin time", startTime)
        jo.put("end time", endTime)
        synchronized(lock) {
            if (device_id != 0L) {
                JniHandler.rs_search_record_by_day(device_id, jo.toString(), null)
            }
        }
    }


    /**
     * Stops progress reports, then stops the download handle as it stands.
     */
    override fun cancelLoadArchive() {
        JniHandler.removeCallback(downloadCallback)
        JniHandler.rs_stop_download(mDownloadPlaybackHandler)
    }

    /**
     * Nothing to do here; the layout is sent by set_fisheye_type and restoreFishEyeMode.
     */
    override fun enter_fisheye_mode() {
    }

    /**
     * Stores and sends the new layout only while a session is open; without one,
     * currentFishEyeMode is left unchanged.
     */
    override fun set_fisheye_type(type: FishEyeTypes) {
        synchronized(lock) {
            if (sessPreview != 0L) {
                currentFishEyeMode = when (type) {
                    FishEyeTypes.Default -> FISHEYE_COMB_TYPE_E.FISH_CEILING_EYE
                    FishEyeTypes.View2 -> FISHEYE_COMB_TYPE_E.FISH_CEILING_2PTZ
                    FishEyeTypes.Sphere -> FISHEYE_COMB_TYPE_E.FISH_CEILING_VR
                    FishEyeTypes.Cylinder -> FISHEYE_COMB_TYPE_E.FISH_CEILING_CYLIND3D
                    FishEyeTypes.View4 -> FISHEYE_COMB_TYPE_E.FISH_CEILING_4PTZ
                    FishEyeTypes.Cylinder_Out -> FISHEYE_COMB_TYPE_E.FISH_CEILING_CYLIND360
                }
                JniHandler.rs_set_fishsye_mode(sessPreview, currentFishEyeMode.ordinal)
            }
        }
    }

    override fun is_fisheye_enabled(): Boolean {
        val jo = JSONObject()
        jo.put("channel", mChannel)
        jo.put("term", "fisheye")
        // Single-channel devices are asked whether mChannel has the fisheye ability; on other
        // devices the app setting decides.
        return if (JniHandler.rs_get_channel_number(device_id) == 1) {
            JniHandler.rs_has_ability(device_id, jo.toString())
        } else (AppSettings.getInstance(activity).fisheyeMode)
    }

    override fun is_supporting_fisheye(): Boolean {
        return is_fisheye_enabled()
    }

    /**
     * Returns to the default ceiling layout, and sends it only if a session is open.
     */
    override fun exit_fisheye_mode() {
        if (is_fisheye_enabled()) {
            synchronized(lock) {
                currentFishEyeMode = FISHEYE_COMB_TYPE_E.FISH_CEILING_EYE
                if (sessPreview != 0L) {
                    JniHandler.rs_set_fishsye_mode(sessPreview, currentFishEyeMode.ordinal)
                }
            }
        }
    }

    override fun setChannel(channel: Int) {
        mChannel = channel
    }

    /**
     * Identity key made of address, port and login joined without separators.
     */
    override fun hash(): String = ip + port + login

    override fun getChannel(): Int = mChannel

    /**
     * Exports the device handle so another object can reuse this login through useConnection.
     */
    override fun getConnection(): DeviceConnection = DeviceConnection(deviceIDRS = device_id)

    override fun useConnection(connection: DeviceConnection) {
        device_id = connection.deviceIDRS
    }

    /**
     * Returns the surface as a View, or null when none was given.
     */
    override fun getView(): View? = surface as View?

    override fun setIpAndPort(ip: String, port: Int) {
        this.ip = ip
        this.port = port
    }

    private var settingsListener: IDevice.SettingsListener? = null

    override fun setSettingsListener(listener: IDevice.SettingsListener?) {
        settingsListener = listener
    }

    /**
     * This device type always reports an empty analog channel list.
     */
    override fun getAnalogChannelList() {
        settingsListener?.onAnalogChannels(arrayListOf())
    }

    /**
     * Cloud alarm settings and cloud reboot depend on isCloud; other settings use the interface's
     * default.
     */
    override fun isSupportSetting(setting: DeviceSettings): Boolean = when (setting) {
        DeviceSettings.CLOUD_ALARM_SETTINGS -> isCloud()
        DeviceSettings.CLOUD_REBOOT -> isCloud()
        else -> super.isSupportSetting(setting)
    }
}
