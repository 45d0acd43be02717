/*
 * Drives one cloud camera through the cloud API. login fetches a private stream URL and reports
 * the connection state, and play shows that stream on a TextureView through a single MediaPlayer,
 * calling login again a minute after the stream ends. Archive playback fetches a list of recorded
 * slices and alternates two MediaPlayers, so one prepares the next slice while the other plays.
 * preparedCallback and completeCallback hand off between the two under a lock on
 * playbackMediaPlayerStates, and they share playbackPlaying and the two slice indices. Archive
 * download polls the server until a file is ready, then streams it to disk with progress callbacks
 * and a shared cancel flag. login or useConnection must supply streamURL before play, and logout
 * releases every player for good.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DownloadVideoArchiveRequest
import com.zenlero.cloudapi.json.GetPrivateStreamRequest
import com.zenlero.cloudapi.json.GetVideoPlaybackURLRequest
import com.zenlero.cloudapi.json.PlaybackData
import com.zenlero.player.ZenleroPlayer

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync

/**
 * Represents one cloud camera identified by cameraID. surface is cast to TextureView for playback
 * and screenshots and to View by getView, so it must be a TextureView for those calls to work.
 */
public class DeviceVirtual(
    val act: Activity,
    public var cameraID: Long,
    val surface: Any?,
    val sdkType: SdkType)
    : IDevice
{
    // getVirtualIsOnlyMotion maps this default to false, so archive requests include all
    // recordings until the type is changed.
    override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

    override fun isCloud(): Boolean {
        return true
    }

    override fun isMac(): Boolean {
        return false
    }


    override val activity: Activity
        get() = act
   override fun initTimeShift() {
        // Stores the cloud offset minus the device offset, with either one taken as 0 when null.
        // For example, a cloud shift of 10800 and a local shift of 3600 give 7200. getCurrentTime
        // adds this value in live mode.
        userDeviceTimeShift = (cloudTimezoneShift?.let {c -> c}?:0L) - (timezoneShift?.let {c -> c}?:0L)
    }

    override var snapshotKey: String = ""

    override fun setLoadArchiveListener(loadArchiveListener: IDevice.LoadArchiveListener) {
        mLoadArchiveListener = loadArchiveListener
    }

    override var timezoneShift: Long? = null
    override var cloudTimezoneShift: Long? = null
    override var userDeviceTimeShift: Long? = null

    override fun setQuality(quality: Boolean) {
        mQuality = quality
    }


    override fun getChannel(): Int {
        return mChannel
    }

    override fun setChannel(channel: Int) {
        mChannel = channel
    }
    // The cast fails with an exception when surface is null or is not a View.
    override fun getView() = surface as View
    // Packages the current streamURL so that another device can reuse it through useConnection
    // without its own login.
    override fun getConnection(): DeviceConnection {
            return DeviceConnection(streamURL = streamURL)
        }

    internal val TAG = DeviceVirtual::class.qualifiedName

    // Delay between server polls in checkArchive while the archive file is not ready.
    private val CHECK_ARCHIVE_TIMEOUT_MSEC: Long = 3000

    // Evaluates to 60000 ms, the wait before play's completion listener calls login again.
    private val STREAM_RECONNECT_TIMEOUT_MSEC: Long = 30 * 2000

    // True for the live stream and false after playArchive. getCurrentTime chooses between the
    // device clock and the slice position based on this flag.
    var mIsLive = true

    var mChannel: Int = 0
        set(value) {
            field = value
            // A negative channel forces live mode. Other values leave mIsLive as it is.
            if (value < 0) {
                mIsLive = true
            }
        }

    public var mQuality = false

    init {
        val calendar = Calendar.getInstance()
        // ZONE_OFFSET and DST_OFFSET are in milliseconds, so dividing by 1000 gives seconds. For
        // example, UTC+3 with no DST gives 10800000 / 1000 = 10800.
        timezoneShift = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000L
    }

    private var onStateConnectionListener: IDevice.OnStateConnectionListener? = null
    public var streamURL: String = ""

    // Used only for the live stream. Archive slices play on the two players below.
    public var mediaPlayer: MediaPlayer = android.media.MediaPlayer()
    public var playbacks = ArrayList<PlaybackData>()
    // The two archive players, at indices 0 and 1. The callbacks swap playback between them.
    public var playbackMediaPlayers = arrayListOf(android.media.MediaPlayer(), android.media.MediaPlayer())
    public var soundEnabled = false
    // Entry i is true from the time player i reports prepared until its slice completes or
    // stopPlayers runs. It covers both "waiting to play" and "playing".
    public var playbackMediaPlayerStates = arrayListOf<Boolean>(false, false)
    // Index in playbacks of the slice now on screen. It is -1 before the first playSlice, and each
    // playSlice adds one.
    public var currentPlayingPlaybackIndex = -1
    // Index in playbacks of the next slice to prepare. prepareSlice advances it only when it
    // actually loads a URL.
    public var currentPlaybackIndex = 0
    // Offset in seconds into the first slice after playArchive. playSlice applies it once and then
    // zeroes it.
    private var seekTimeSec = 0

    init {
        // Each listener passes its player's fixed index, so the callbacks know which player fired
        // and which one is the other.
        playbackMediaPlayers[0].setOnPreparedListener { mp -> preparedCallback(0) }
        playbackMediaPlayers[1].setOnPreparedListener { mp -> preparedCallback(1) }
        playbackMediaPlayers[0].setOnCompletionListener { mp -> completeCallback(0) }
        playbackMediaPlayers[1].setOnCompletionListener { mp -> completeCallback(1) }
    }

    private var isPaused = false
    private var pausePosition = 0
    // Set by cancelLoadArchive and cleared by startLoadArchive. The download paths check it
    // between polls, chunks and slices.
    private var isCanceledLoadArchive = false
    public var mLoadArchiveListener: IDevice.LoadArchiveListener? = null

    // The player that pause, resume, stop, setSound and getCurrentTime act on. It switches between
    // the live player and the active slice player.
    public var currentPlayer = mediaPlayer

    // Runs the request off the calling thread and invokes the listener from that background
    // thread. Only a successful response with error_code 0 stores streamURL and reports CONNECTED.
    // Every other outcome, including exceptions, reports NO_CONNECTION.
    override fun login() {
        doAsync() {
            try {
                val response = CloudApiManager.getInstance(act).zenleroAPI.getPrivateStream(GetPrivateStreamRequest(cameraID)).execute()

                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        streamURL = resp.streamURL
                        onStateConnectionListener?.onStateChanged(ConnectionState.CONNECTED)
                    } else {
                        onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
                    }
                } else {
                    onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
            }
        }
    }

    override fun play(quality: Boolean?) {
        // The cast sits outside the try, so a surface that is not a TextureView throws to the
        // caller.
        val textureView = surface as TextureView
        isPaused = false
        mIsLive = true
        try {
            // Resets every player to the idle state. MediaPlayer accepts setDataSource only in
            // that state, which lets play be called again.
            stopPlayers()
            currentPlayer = mediaPlayer
            mediaPlayer.setDataSource(streamURL)
            mediaPlayer.setSurface(Surface(textureView.surfaceTexture))
            // When the live stream ends, a one-shot timer waits 60 s and then calls login, which
            // refreshes streamURL and reports CONNECTED. The timer cancels itself after that
            // single run.
            mediaPlayer.setOnCompletionListener() {
                Log.e(TAG, "HLS: stream has ended!");
                stopPlayers()
                val reconnectTimer = Timer("reconnect", false)
                reconnectTimer.schedule(object : TimerTask() {
                    override fun run() {
                        login()
                        Log.e(TAG, "HLS: Reconnect")
                        reconnectTimer.cancel()
                    }
                }, STREAM_RECONNECT_TIMEOUT_MSEC)
            }
            // prepare is synchronous and blocks the calling thread until the stream can start.
            mediaPlayer.prepare()
            mediaPlayer.start()
            // Live playback always starts muted. soundEnabled is reset to match, so a later
            // setSound call starts from a consistent state.
            mediaPlayer.setVolume(0f, 0f)
            soundEnabled = false
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun stop() {
        // stopPlayers then resets all players, so play or playArchive can reuse them afterwards.
        currentPlayer.stop()
        stopPlayers()
    }

    override fun logout() {
        // Released players cannot be reused, so this instance cannot play again after logout.
        mediaPlayer.release()
        playbackMediaPlayers[0].release()
        playbackMediaPlayers[1].release()
    }

    // MOTION_ONLY and ALARM_ONLY both request motion-only footage. REGULAR_AND_MOTION and null
    // request everything.
    private fun getVirtualIsOnlyMotion() = when (currentPlaybackType) {
        PlaybackType.REGULAR_AND_MOTION -> false
        PlaybackType.MOTION_ONLY -> true
        PlaybackType.ALARM_ONLY -> true
        null -> false
    }

    override fun getPlaybackMap(
        from: Long, to: Long, channel: Int, listener: IDevice.OnPlaybackMap
    ) {
        // The listener first receives an empty map at once, then a second call with entries if the
        // request succeeds. from and to are milliseconds here, unlike playArchive, where they are
        // seconds.
        listener.onGetPlaybackMap(ArrayList<IDevice.PlaybackEntry>())
        // The pattern carries no zone, so dates are formatted and parsed in the device's default
        // time zone.
        val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val fromStr = dateParser.format(Date(from))
        val toStr = dateParser.format(Date(to))

        val isOnlyMotion = getVirtualIsOnlyMotion()

        doAsync() {
            try {
                val response = CloudApiManager.getInstance(act)
                    .zenleroAPI.getVideoPlaybackURL(GetVideoPlaybackURLRequest(cameraID, fromStr, toStr, isOnlyMotion)).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        val playbackMap = ArrayList<IDevice.PlaybackEntry>()
                        resp.data.forEach({ playback ->
                            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(playback.video_date)
                            playbackMap.add(IDevice.PlaybackEntry(
                                date.time, date.time + playback.duration, if (playback.is_motion) {2} else {1}
                            ))
                        })
                        listener.onGetPlaybackMap(playbackMap)
                    } else {
                        Log.e(TAG, "Error: " +resp?.error_code.toString())
                    }
                    Log.e(TAG, "")
                } else {
                    Log.e(TAG, "failed")
                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
            }
            try {
                // Starts preparing player 0 when no slice is playing. prepareSlice loads whatever
                // playbacks holds at currentPlaybackIndex and does nothing once that index is past
                // the list.
                if (!playbackPlaying) {
                    prepareSlice(0)
                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
            }
        }

    }

    // Clears both ready flags and playbackPlaying, so the next preparedCallback starts its slice
    // at once. The slice indices are left for callers to reset.
    private fun stopPlayers() {
        playbackMediaPlayerStates[0] = false
        playbackMediaPlayerStates[1] = false
        playbackMediaPlayers[0].reset()
        playbackMediaPlayers[1].reset()
        playbackMediaPlayers[0].setDisplay(null);
        playbackMediaPlayers[1].setDisplay(null);
        mediaPlayer.reset()
        mediaPlayer.setDisplay(null)
        playbackPlaying = false
    }

    // Last archive position in seconds. getCurrentTime returns it when no valid slice is on
    // screen.
    private var lastTime = 0L

    // from and to are Unix seconds. The method reports LOADING, stops the players and clears the
    // slice list on the caller's thread. It then fetches the new list in the background and starts
    // the prepare and play chain.
    override fun playArchive(from: Long, to: Long) {
        mLoadArchiveListener?.onState(IDevice.LoadArchiveState.LOADING)
        stopPlayers()
        playbacks.clear()
        // Until the first slice plays, getCurrentTime reports the requested start.
        lastTime = from
        currentPlayingPlaybackIndex = -1

        val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val fromStr = dateParser.format(Date(from * 1000L))
        val toStr = dateParser.format(Date(to * 1000L))

        val isOnlyMotion = getVirtualIsOnlyMotion()
        mIsLive = false
        isPaused = false
        doAsync {
            try {
                val response = CloudApiManager.getInstance(act).zenleroAPI.getVideoPlaybackURL(GetVideoPlaybackURLRequest(cameraID, fromStr, toStr, isOnlyMotion)).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        // The list and the prepare index change only on success. On failure
                        // playbacks stays empty, so playbacks[0] below throws and the catch logs
                        // it.
                        playbacks = resp.data
                        currentPlaybackIndex = 0
                    } else {
                        Log.e(TAG, "Error: " +resp?.error_code.toString())
                        mLoadArchiveListener?.onState(IDevice.LoadArchiveState.ERROR)
                    }
                } else {
                    Log.e(TAG, "failed")
                    mLoadArchiveListener?.onState(IDevice.LoadArchiveState.ERROR)
                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
                mLoadArchiveListener?.onState(IDevice.LoadArchiveState.ERROR)
            }
            try {
                // Seeks to the distance from the first slice's start to the requested time. For
                // example, from 1000090 with a slice starting at 1000000 gives a seek of 90 s,
                // which playSlice applies as 90000 ms.
                seekTimeSec = (from - dateParser.parse(playbacks[0].video_date).time / 1000).toInt()
                Log.e("SSEEEK", "${seekTimeSec} ${dateParser.parse(playbacks[0].video_date).time/1000} ${from}")
                prepareSlice(0);
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
    }

    override fun resume() {
        // Starts whichever player is current without checking whether it was paused.
        currentPlayer.start()
        isPaused = false
    }

    override fun pause() {
        currentPlayer.pause()
        pausePosition = mediaPlayer.currentPosition
        isPaused = true
    }

    override fun isPaused(): Boolean {
        return isPaused
    }

    override fun isLive(): Boolean {
        return mIsLive
    }

    // In live mode, returns the device clock in seconds plus userDeviceTimeShift. In archive mode,
    // returns the start of the slice on screen plus the seconds played in it, and falls back to
    // lastTime when the index is outside the list.
    override fun getCurrentTime(): Long = if(isLive()) {
        Calendar.getInstance().getTimeInMillis() / 1000 + (userDeviceTimeShift?:0L)
    } else {
        if (playbacks.size > currentPlayingPlaybackIndex && currentPlayingPlaybackIndex >= 0) {
            val videoDate = playbacks[currentPlayingPlaybackIndex].video_date
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(videoDate)
            Log.e(TAG, "Current pos " + currentPlayingPlaybackIndex + " " + videoDate + " " + (currentPlayer.currentPosition / 1000).toString() + " " + (date.time / 1000).toString() + " " +  ((currentPlayer.currentPosition /1000) + date.time/1000).toString())
            if (currentPlayer.isPlaying) {
                // timeVideo is refreshed only while playing, so a paused player keeps reporting
                // its last position.
                timeVideo = currentPlayer.currentPosition / 1000
            }
            // For example, a slice starting at 1000000 s with the player at 42500 ms gives
            // timeVideo 42 and a time of 1000042.
            lastTime  = date.time/1000 + timeVideo
        }
        lastTime
    }

    override fun setOnStateConnectionListener(onStateConnectionListener: IDevice.OnStateConnectionListener?) {
        this.onStateConnectionListener = onStateConnectionListener
    }

    // Returns the path with .jpg added, or an empty string if capture or writing fails.
    override fun getScreenshot(path: String): String {
        var fos: FileOutputStream? = null
        var ret = path + ".jpg"
        try {
            // The cast is inside the try, so a surface of the wrong type yields an empty result.
            // bitmap is null when the TextureView has nothing to draw, and then compress is
            // skipped.
            val bmp = (surface as TextureView).bitmap
            fos = FileOutputStream(File(path + ".jpg"))
            if (bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos) != true) ret = ""
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            ret = ""
        } finally {
            // Runs on both success and failure, so the file stream is closed either way.
            fos?.close()
        }
        return ret
    }

    override fun getQuality(): Boolean {
        return mQuality
    }

    override fun shareConnectWith(device: IDevice?) {
        device is DeviceVirtual
    }

    override fun hash(): String {
        // For example, cameraID 42 gives "virtual_42".
        return "virtual_" + cameraID
    }

    // Applies the volume to the current player at once. soundEnabled is stored so that playSlice
    // gives the next slice player the same volume.
    override fun setSound(isEnabled: Boolean) {
        soundEnabled = isEnabled
        if(isEnabled) {
            currentPlayer.setVolume(1f, 1f)
        } else {
            currentPlayer.setVolume(0f, 0f)
        }
    }

    override fun useConnection(connection: DeviceConnection) {
        // Adopts a URL from another device's getConnection, so play can run without this device
        // calling login.
        streamURL = connection.streamURL
    }

    override fun doPtz(angle: Double, distance: Double, speed: Double) {
    }

    override fun getAnalogChannelList() {
        // Always reports an empty channel list.
        settingsListener?.onAnalogChannels(ArrayList<Int>())
    }


    // Whole seconds played in the current slice. playSlice resets it to 0.
    public var timeVideo = 0
    // True from playSlice until the slice completes or stopPlayers runs. While it is true,
    // preparedCallback only marks a slice ready instead of starting it.
    public var playbackPlaying = false

    // The index argument picks the player only. The slice always comes from currentPlaybackIndex.
    // The slice is prepared asynchronously, and preparedCallback fires later. Once the list is
    // exhausted nothing is prepared, so the chain ends after the last slice completes.
    val prepareSlice: ((index: Int) -> Unit) = { index ->
        val data = if (playbacks.size > currentPlaybackIndex) {
            playbacks[currentPlaybackIndex]
        } else {PlaybackData()}
        Log.e(TAG, "prepareSlice index = " + index + " data.video_url = " + data.video_url)
        if (data.video_url.length >0) {
            currentPlaybackIndex++
            playbackMediaPlayers[index].reset()
            playbackMediaPlayers[index].setDisplay(null);
            var uri = Uri.parse(data.video_url)
            val headers: MutableMap<String, String>? = HashMap()
            // Sends a Cache-control: no-cache header with the slice request.
            headers?.put("Cache-control", "no-cache")
            playbackMediaPlayers[index].setDataSource(act, uri, headers)
            playbackMediaPlayers[index].prepareAsync()
        }
    }

    // Runs on the UI thread and assumes slices play in the order they were prepared, which is why
    // it advances currentPlayingPlaybackIndex. It detaches both displays, makes this player
    // current, binds the TextureView surface and starts playback.
    val playSlice: ((index: Int) -> Unit) = { index ->
        Log.e(TAG, "playSlice " + index)
        val textureView = surface as TextureView
        activity.runOnUiThread({
            try {
                currentPlayingPlaybackIndex++
                timeVideo = 0
                playbackPlaying = true
                playbackMediaPlayers[0].setDisplay(null);
                playbackMediaPlayers[1].setDisplay(null);

                currentPlayer = playbackMediaPlayers[index]
                playbackMediaPlayers[index].setSurface(Surface(textureView.surfaceTexture))
                playbackMediaPlayers[index].start()
                // Only the first slice after playArchive has a pending seek, because the value is
                // zeroed after use. The seek is issued after start.
                if(seekTimeSec != 0) {
                    Log.e(TAG, "before seek")
                    playbackMediaPlayers[index].seekTo(seekTimeSec * 1000)
                    Log.e(TAG, "after seek")
                    seekTimeSec = 0
                }
                // Applies the remembered sound setting to the new player, because each slice
                // player starts with its own volume.
                if (soundEnabled) {
                    playbackMediaPlayers[index].setVolume(1f, 1f)
                } else {
                    playbackMediaPlayers[index].setVolume(0f, 0f)

                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
            }
        })

    }

    // Under the lock, marks the finished player free. If the other player is already prepared,
    // playback switches to it. The finished player is then reused for the next slice. For example,
    // when player 0 ends while player 1 is ready, this calls playSlice(1) and then
    // prepareSlice(0). If player 1 is not ready yet, playbackPlaying stays false, so its
    // preparedCallback will start it.
    val completeCallback: ((index: Int) -> Unit) = { index ->
        Log.e(TAG, "completeCallback " + index)
        synchronized(playbackMediaPlayerStates, {
            var anotherIndex = 0;
            if (index == 0) {
                anotherIndex = 1
            }
            playbackMediaPlayerStates[index] = false
            playbackPlaying = false


            if (playbackMediaPlayerStates[anotherIndex]) {
                playSlice(anotherIndex)
            }
            prepareSlice(index)
        });
    }

    // Reports SUCCESS for every prepared slice, not only the first one. Under the lock, it marks
    // the player ready, plays it if nothing is playing, and prepares the other player if that one
    // is idle. At the start of playback, preparedCallback(0) leads to playSlice(0) and then
    // prepareSlice(1).
    val preparedCallback: ((index: Int) -> Unit) = { index ->
        Log.e(TAG, "preparedCallback " + index)

        mLoadArchiveListener?.onState(IDevice.LoadArchiveState.SUCCESS)
        synchronized(playbackMediaPlayerStates, {
            var anotherIndex = 0;
            if (index == 0) {
                anotherIndex = 1
            }
            playbackMediaPlayerStates[index] = true
            if (!playbackPlaying) {
                playSlice(index)
            }

            if (!playbackMediaPlayerStates[anotherIndex]) {
                prepareSlice(anotherIndex)
            }
        });
    }

    override fun setPlaySpeed(value:Float) {

    }

    override fun startLiveRec(path:String) {

    }
    override fun stopLiveRec() {

    }

    // Accepts null and only logs an IOException, so cleanup in finally blocks cannot throw on
    // close.
    private fun closeQuietly(stream: Closeable?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            Log.d(TAG, "" + e)
        }
    }

    // Copies link to filename in 1 KB chunks and reports total / length * 100 after each chunk;
    // for example, 512 KB of 2048 KB gives 25. The finally block calls onEnd on every path,
    // including success, cancellation and IOException.
    private fun loadFile(filename: String, link: String, listener: IDevice.ArchiveDownloadListener) {

        val newFileName = link.replace("^.*/".toRegex(), "")
        Log.e(TAG, "NAMEregex = " + newFileName)
        var inStream: BufferedInputStream? = null
        var outStream: FileOutputStream? = null
        try {

            val url = URL(link)
            val file = File(filename)
            val urlConnection: URLConnection = url.openConnection()
            inStream = BufferedInputStream(urlConnection.getInputStream(), 1024 * 8)
            outStream = FileOutputStream(file)
            val buff = ByteArray(1024)
            val lengthOfFile: Int = urlConnection.getContentLength()
            var total: Long = 0;
            var len = inStream.read(buff)
            Log.e(TAG, "START DONWLOAND TOTAL: " + (lengthOfFile/(1024*1024.0)).toString() + "MB");
            // The cancel flag is checked before each chunk, so cancelling stops the copy within
            // one read.
            while (len != -1 && !isCanceledLoadArchive) {
                total += len;
                outStream.write(buff, 0, len)
                len = inStream.read(buff)
                val percent = total.toFloat()/lengthOfFile*100
                listener.onProgress(percent)
            }
            outStream.flush()
            // The file is closed before it is deleted on cancellation or handed to the media
            // scanner.
            outStream.close();
            if (isCanceledLoadArchive) {
                file.delete()
                return
            }
            Log.e(TAG, "SUCCESS DONWLOAND " + filename)
            // On the UI thread, both the scan broadcast and MediaScannerConnection are used to
            // register the finished file with the media library.
            act.runOnUiThread({
                // Обновляем медиа-библиотеку
                act.sendBroadcast(Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + filename)))

                // Обновляем медиа-библиотеку
                MediaScannerConnection.scanFile(act.application,
                    arrayOf(filename),
                    arrayOf("video/mpeg", "video/mp4"),
                    null /* MediaScannerConnection.OnScanCompletedListener */)
            })
        } catch (exception: IOException) {
            Log.d(TAG, "" + exception)
            // A partial file is deleted only if the output stream had been opened.
            if (outStream != null) {
                closeQuietly(outStream)
                File(filename).delete()
            }
        } finally {
            closeQuietly(inStream)
            closeQuietly(outStream)
            listener.onEnd()
        }
    }

    // Same copy as loadFile, but it maps progress into the band [from, to] of an overall download.
    // For example, from 0.25, to 0.5 and half the bytes give 25 + 0.5 * 0.25 * 99.9 ≈ 37.49. It
    // returns true on success and false on IOException, and it never calls onEnd.
    private fun loadFile2(filename: String, link: String, from: Float, to: Float, listener: IDevice.ArchiveDownloadListener): Boolean {
        val newFileName = link.replace("^.*/".toRegex(), "")
        Log.e(TAG, "NAMEregex = " + newFileName)
        var inStream: BufferedInputStream? = null
        var outStream: FileOutputStream? = null
        try {

            val url = URL(link)
            val file = File(filename)
            val urlConnection: URLConnection = url.openConnection()
            inStream = BufferedInputStream(urlConnection.getInputStream(), 1024 * 8)
            outStream = FileOutputStream(file)
            val buff = ByteArray(1024)
            val lengthOfFile: Int = urlConnection.getContentLength()
            var total: Long = 0;
            var len = inStream.read(buff)
            Log.e(TAG, "START DONWLOAND TOTAL: " + (lengthOfFile / (1024 * 1024.0)).toString() + "MB");
            while (len != -1) {
                total += len;
                outStream.write(buff, 0, len)
                len = inStream.read(buff)

                val percent = from*100 + total.toFloat()/lengthOfFile*(to-from)*99.9f
                listener.onProgress(percent)
                Log.e("DEviceVirtual", "canceled = " + isCanceledLoadArchive + " " + (from*100) + " " + (total.toFloat()/lengthOfFile*(to-from)*99.9f) + " " + percent);
            }
            outStream.flush()
            outStream.close();
            Log.e(TAG, "SUCCESS DONWLOAND " + filename)
            return true
        } catch (exception: IOException) {
            Log.d(TAG, "" + exception)
            return false
        } finally {
            closeQuietly(inStream)
            closeQuietly(outStream)
        }
    }

    // Each poll runs in the background and first checks the cancel flag. Error codes 4101 and 4102
    // schedule a new poll after 3 s on a fresh one-shot timer. Any other non-zero code, including
    // a null body, ends the download with onEnd. Code 0 downloads resp.filename through loadFile.
    internal fun checkArchive(path: String, toDate: String, fromDate: String, listener: IDevice.ArchiveDownloadListener) {
        doAsync {
            if (isCanceledLoadArchive) {
                listener.onEnd()
                return@doAsync
            }
            try {
                val isOnlyMotion = getVirtualIsOnlyMotion()
                val response = CloudApiManager.getInstance(act)
                    .zenleroAPI.downloadVideoArchive(DownloadVideoArchiveRequest(cameraID, fromDate, toDate, isOnlyMotion, true)).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    val errorCode = resp?.error_code
                    if (errorCode == 4101 || errorCode == 4102) {
                        val timer = Timer("checkArchiveFile", false)
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                timer.cancel()
                                checkArchive(path, toDate, fromDate, listener)
                            }
                        }, CHECK_ARCHIVE_TIMEOUT_MSEC)

                    } else if(errorCode != 0){
                        listener.onEnd()
                    } else {
                        loadFile(path, resp!!.filename, listener)
                    }

                } else {
                    Log.e(TAG, "failed")
                    listener.onEnd()
                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
                listener.onEnd()
            }
        }
    }


    private fun startLoadArchiveV1(currentTime: Long, minutes: Int, path: String, listener: IDevice.ArchiveDownloadListener) {
        val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val fromStr = dateParser.format(Date(currentTime * 1000))
        // The window spans minutes after currentTime, in seconds. For example, currentTime 1000000
        // and minutes 5 give an end of 1000300.
        val toStr = dateParser.format(Date((currentTime + minutes * 60) * 1000))
        // onStart is reported before the first poll. Every later path reports onEnd.
        listener.onStart()
        checkArchive(path, toStr, fromStr, listener)
    }

    // Downloads each slice in the window to the cache directory and joins the successful ones into
    // path with ZenleroPlayer.joinSlices. It then deletes the slice files and registers path with
    // the media scanner. On cancellation it deletes both the slices and path. onEnd follows on
    // every path.
    private fun startLoadArchiveV2(currentTime: Long, minutes: Int, path: String, listener: IDevice.ArchiveDownloadListener) {
        Log.e(TAG, "startLoadArchive(" + currentTime + ", " + minutes + ", " + path + ")");
        val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val fromStr = dateParser.format(Date(currentTime * 1000))
        val toStr = dateParser.format(Date((currentTime + minutes * 60) * 1000))
        listener.onStart()

        doAsync {
            try {
                val response = CloudApiManager.getInstance(act)
                    .zenleroAPI.getVideoPlaybackURL(GetVideoPlaybackURLRequest(cameraID, fromStr, toStr)).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        val data = resp.data
                        // Drops the final slice. An empty list makes last() throw, and the outer
                        // catch then calls onEnd.
                        data.remove(data.last())
                        var index = 0;
                        val slices = ArrayList<String>();
                        for (datum in data) {
                            index++
                            if(isCanceledLoadArchive) {
                                for (slice in slices) {
                                    if(File(slice).exists()) {
                                        File(slice).delete()
                                    }
                                }
                                break;
                            }
                            var newFileName = datum.video_url.replace("^.*/".toRegex(), "")
                            var absPath = act.cacheDir.absolutePath + "/" + newFileName
                            // Slice i of n gets the progress band [(i-1)/n, i/n]. A slice that
                            // fails to download is left out of the join. For example, with 4
                            // slices, the second one finishing reports 50.
                            if(loadFile2(absPath, datum.video_url, (index - 1).toFloat() / data.size, index.toFloat()/data.size, listener)) {
                                listener.onProgress( index.toFloat() / data.size *100);
                                slices.add(absPath)
                            }
                        }


                        if(!isCanceledLoadArchive) {
                            ZenleroPlayer.joinSlices(slices, path)
                        }
                        for (slice in slices) {
                            if (File(slice).exists()) {
                                File(slice).delete()
                            }
                        }
                        if(isCanceledLoadArchive) {
                            if(File(path).exists()) {
                                File(path).delete()
                            }
                        }
                        if (!isCanceledLoadArchive) {
                            act.runOnUiThread(
                                {
                                    // Обновляем медиа-библиотеку
                                    act.sendBroadcast(
                                        Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + path)
                                        )
                                    )

                                    // Обновляем медиа-библиотеку
                                    MediaScannerConnection.scanFile(
                                        act.application,
                                        arrayOf(path),
                                        arrayOf("video/mpeg", "video/mp4"),
                                        null /* MediaScannerConnection.OnScanCompletedListener */
                                    )
                                })
                        }


                        listener.onEnd()
                    } else {
                        Log.e(TAG, "Error: " +resp?.error_code.toString())
                        listener.onEnd()
                    }

                } else {
                    Log.e(TAG, "failed")
                    listener.onEnd()
                }
            } catch(e: Exception) {
                Log.e(TAG, e.toString())
                listener.onEnd()
            }

        }
    }

    override fun startLoadArchive(currentTime: Long, minutes: Int, path: String, listener: IDevice.ArchiveDownloadListener) {
        // The flag is shared, so starting a new download also clears cancellation for any download
        // still running.
        isCanceledLoadArchive = false;
        startLoadArchiveV1(currentTime, minutes, path, listener)
    }

    override fun cancelLoadArchive() {
        // Only sets the flag. Running loops and polls stop at their next check.
        isCanceledLoadArchive = true
    }

    private var settingsListener: IDevice.SettingsListener? = null

    override fun setSettingsListener(settingsListener: IDevice.SettingsListener?) {
        this.settingsListener = settingsListener
    }


    // Five settings require the HH SDK type, and two of those also need the interface's default
    // answer. All other settings defer to that default.
    override fun isSupportSetting(setting: DeviceSettings): Boolean =
        when (setting) {
            DeviceSettings.EXTERNAL_DEVICE_SETTINGS -> sdkType == SdkType.HH && super.isSupportSetting(setting)
            DeviceSettings.MONITORING_SETTINGS -> sdkType == SdkType.HH && super.isSupportSetting(setting)
            DeviceSettings.MAINTENANCE -> sdkType == SdkType.HH
            DeviceSettings.CLOUD_REBOOT -> sdkType == SdkType.HH
            DeviceSettings.CLOUD_ALARM_SETTINGS -> sdkType == SdkType.HH
            else -> super.isSupportSetting(setting)
        }
}
