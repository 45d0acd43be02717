/*
 * Adapts one camera channel reached through the `Logic` SDK singleton to the `IDevice` interface,
 * covering login, live view, archive playback, archive download to MP4, sound and PTZ control. SDK
 * callbacks arrive in `vssListener`, which `VSSListenersManager` holds per `deviceID` and channel.
 * Decoded YUV frames go to the GL surface and PCM audio goes to the `AudioTrack`; encoded frames
 * go to `Mp4Enc`, but only while `recHandler` is non-negative. `deviceID` must come from `login`,
 * `shareConnectWith` or `useConnection` before any playback call. `getPlaybackMap` and
 * `playArchive` both issue `queryRecord`, and `onQueryRecord` uses `state`, `downloadingArchive`
 * and `playbackStarted` to decide whether a reply starts playback, starts a download or builds a
 * timeline.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import android.view.View
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.views.ZenleroGLSurfaceView
import com.valbevan.mobilelogic.LOGIC_AFRAME_INFO
import com.valbevan.mobilelogic.LOGIC_DEVICE_LOGIN_PARAM
import com.valbevan.mobilelogic.LOGIC_DEVICE_STATE
import com.valbevan.mobilelogic.LOGIC_REALPLAY_STATE
import com.valbevan.mobilelogic.LOGIC_RECORD_INFO
import com.valbevan.mobilelogic.LOGIC_SERVER_STATE
import com.valbevan.mobilelogic.LOGIC_TIME
import com.valbevan.mobilelogic.LOGIC_VFRAME_INFO
import com.valbevan.mobilelogic.Logic
import com.valbevan.mobilelogic.Mp4Enc
import com.valbevan.mobilelogic.VSSListener
import com.valbevan.mobilelogic.VSSListenersManager
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.math.max
import kotlin.math.min

/**
 * `surface` is cast to `ZenleroGLSurfaceView` by the frame callbacks and `getScreenshot`, so it
 * must be that type for video to show; `mChannel` is the channel used by every SDK call except
 * `getPlaybackMap`.
 */
class DeviceVSS(val act: Activity, var ip: String, var port: Int,
                var login: String, var password: String, val surface: Any?,
		var mChannel: Int = 0, private val isMac: Boolean, private val isCloud: Boolean) : IDevice {

	override fun isCloud() = isCloud
	override fun isMac() = isMac

	override val activity get() = act

	override var timezoneShift: Long? = null
	override var cloudTimezoneShift: Long? = null
	override var userDeviceTimeShift: Long? = null
	override var snapshotKey: String = ""
	override fun initTimeShift() {}

	private val TAG = DeviceVSS::class.qualifiedName
	private val logic = Logic.instance()
	/**
	 * Stays -1 until `login`, `shareConnectWith` or `useConnection` assigns the SDK's id.
	 */
	private var deviceID = -1
	/**
	 * Handle of the open `Mp4Enc` instance; -1 means nothing is being written, and every encoder
	 * write checks for a value of at least 0. Live recording and archive download share this one
	 * handle.
	 */
	private var recHandler: Long = -1
	/**
	 * Set by `pause` and cleared by `stop` and `resume`; while it is set, live video and live
	 * audio callbacks drop their data.
	 */
	private var mPaused = false
	/**
	 * Position of the latest playback frame in epoch seconds; `playArchive` seeds it, and it is
	 * read by `getCurrentTime` and by the code that restarts playback after a download.
	 */
	private var lastTime: Long = 0
	/**
	 * Records collected from `onQueryRecord` replies until playback starts; the head record is
	 * popped to start playback, and `playArchive` clears the queue.
	 */
	private val playbackList = ArrayDeque<LOGIC_RECORD_INFO>()

	var loginHandler = 0

	var audio: AudioTrack? = null

	private var onStateConnectionListener: IDevice.OnStateConnectionListener? = null
	private var playbackListener: IDevice.OnPlaybackMap? = null

	@Suppress("UNUSED_EXPRESSION")
	private val vssListener = object : VSSListener {
		override fun onRealPlayDecoderYUV(channel: Int, vframeInfo: LOGIC_VFRAME_INFO?, dataY: ByteArray?,
		                                  dataU: ByteArray?, dataV: ByteArray?) {
			// Dropping frames while paused leaves the last frame on screen.
			if (mPaused) return
			// The surface must be a ZenleroGLSurfaceView; any other value, including null, makes
			// this cast throw.
			surface as ZenleroGLSurfaceView
			if (dataY != null && dataU != null && dataV != null && vframeInfo != null) {
				(surface as ZenleroGLSurfaceView).setYUVBuffer(dataY, dataU, dataV, vframeInfo.width, vframeInfo.height)
			}
		}

		override fun onPlayBackDecoderYUV(channel: Int, time: LOGIC_TIME?, vframeInfo: LOGIC_VFRAME_INFO?,
		                                  dataY: ByteArray?, dataU: ByteArray?, dataV: ByteArray?) {
			surface as ZenleroGLSurfaceView
			// Frames that arrive before `onQueryRecord` has seeked (`playbackStarted` is false)
			// are ignored and do not move `lastTime`.
			if (!playbackStarted) return
			// `Calendar` months start at 0, so SDK month 3 is set as 2. The instance keeps the
			// current milliseconds because `set` does not clear them, and dividing by 1000 drops
			// them. The fields are read in the phone's default time zone.
			lastTime = if (time != null) {
				val calPlayback = Calendar.getInstance()
				calPlayback.set(time.year, time.month - 1, time.day, time.hour, time.minute, time.second)
				calPlayback.timeInMillis / 1000
			} else lastTime

			if (dataY != null && dataU != null && dataV != null && vframeInfo != null) {
				(surface as ZenleroGLSurfaceView).setYUVBuffer(dataY, dataU, dataV, vframeInfo.width, vframeInfo.height)
			}
		}

		override fun onRealPlayAudio(channel: Int, aframeInfo: LOGIC_AFRAME_INFO?, dataAudio: ByteArray?) {
			if (mPaused) return
			if (dataAudio != null) {
				audio?.write(dataAudio, 0, dataAudio.size)
				// Audio parameters are set again on every frame, always with channel count 1.
				if (aframeInfo != null && recHandler >= 0) {
					Mp4Enc.setAudioParam(recHandler, aframeInfo.encode_type, aframeInfo.sampleRate, 1)
					Mp4Enc.insertAudioBuffer(recHandler, dataAudio, dataAudio.size)
				}
			}
		}

		override fun onDeviceStateChange(deviceStateInfo: LOGIC_DEVICE_STATE?) {
			// A null state or a non-zero error is reported as lost; errors -3 and -4 mean wrong
			// credentials. Success reports nothing here, because `CONNECTED` comes from `login`.
			if (!(deviceStateInfo != null && deviceStateInfo.error == 0)) {
				if (deviceStateInfo?.error == -3 || deviceStateInfo?.error == -4) {
					onStateConnectionListener?.onStateChanged(ConnectionState.WRONG_CREDENTIAL)
				} else {
					onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
				}
			}
			Log.e(TAG, "$deviceID $mChannel onDeviceStateChange($deviceStateInfo ${deviceStateInfo?.error})")
		}

		override fun onRealPlayVideo(channel: Int, vframeInfo: LOGIC_VFRAME_INFO?, data: ByteArray?) {
			// Encoded live video is written only while `startLiveRec` has an encoder open; display
			// uses the separate YUV callback.
			if (data != null && vframeInfo != null && recHandler >= 0) {
				Mp4Enc.setVideoParam(recHandler, vframeInfo.encodeType, vframeInfo.fps, vframeInfo.width, vframeInfo.height)
				Mp4Enc.insertVideoBuffer(recHandler, data, data.size)
			}
		}

		override fun onServerStateChange(state: LOGIC_SERVER_STATE?) {
			Log.e(TAG, "$deviceID $mChannel  onServerStateChange($state  ${state?.error})")
		}

		override fun onRealPlayStateChange(state: Int, info: LOGIC_REALPLAY_STATE?) {
		}

		override fun onPlayBackVideo(channel: Int, time: LOGIC_TIME?, vframeInfo: LOGIC_VFRAME_INFO?, dataVideo: ByteArray?) {
			val calPlayback = Calendar.getInstance()
			// `sec` is 0 when `time` is null or every field equals the epoch start; a 0 here ends
			// a download.
			val sec: Long = if (time != null) {
				if (time.year != 1970 || time.month != 1 || time.day != 1 || time.hour != 0 || time.minute != 0 || time.second != 0) {
					calPlayback.set(time.year, time.month - 1, time.day, time.hour, time.minute, time.second)
					calPlayback.timeInMillis / 1000
				} else 0L
			} else 0L
			// During a download, `recHandler` is the encoder opened by `startLoadArchive`.
			if (dataVideo != null && vframeInfo != null && recHandler >= 0) {
				// Download progress is measured in seconds. With start 1000, end 1600 and sec
				// 1300, the result is 100 * (1 - 300/600) = 50.
				val progress = 100 * (1 - (endTimeDownloading - sec).toFloat() / (endTimeDownloading - startTimeDownloading))
				Log.e(TAG, "progress = $progress $time  ${time?.year}.${time?.month}.${time?.day} ${time?.hour}:${time?.minute}:${time?.second} $sec")
				// Completing a download, or a frame without a usable time, closes the encoder,
				// notifies `onEnd` and restarts normal playback over the 86400 seconds after
				// `lastTime`.
				if (progress >= 100 || sec == 0L) {
					Mp4Enc.stop(recHandler)
					Mp4Enc.releaseInstance(recHandler)
					recHandler = -1
					downloadingArchive = false
					downloadListener?.onEnd()
					playArchive(lastTime, lastTime + 86400)
				} else {
					Mp4Enc.setVideoParam(recHandler, vframeInfo.encodeType, vframeInfo.fps, vframeInfo.width, vframeInfo.height)
					Mp4Enc.insertVideoBuffer(recHandler, dataVideo, dataVideo.size)
					downloadListener?.onProgress(progress)
				}
			}
		}

		override fun onQueryRecord(channel: Int, records: ArrayList<LOGIC_RECORD_INFO>?, state: Int) {
			// `MOTION_ONLY` keeps records of type 2 and `ALARM_ONLY` keeps type 3; any other type
			// leaves the list as it is.
			val filteredRecords = records?.run {
				when (currentPlaybackType) {
					PlaybackType.MOTION_ONLY -> ArrayList(this.filter { it.type == 2 })
					PlaybackType.ALARM_ONLY -> ArrayList(this.filter { it.type == 3 })
					else -> this
				}
			}
			// A positive `state` is read as a seek position in epoch seconds, which matches the
			// `startTime.toInt()` that `playArchive` passes to `queryRecord`.
			if (downloadingArchive) {
				if (state > 0) {
					if (!filteredRecords.isNullOrEmpty()) {
						// The download spans from the first filtered record's start to the last
						// one's end; the final flag is false here and true for viewing.
						Log.e(TAG, "startPlayBack error = ${logic.startPlayBack(deviceID, mChannel, 0, filteredRecords[0].start, filteredRecords.last().end, filteredRecords, false)}")
					}
					val calPlayback = Calendar.getInstance()
					calPlayback.timeInMillis = state * 1000L
					val pos = LOGIC_TIME()
					pos.year = calPlayback.get(Calendar.YEAR)
					pos.month = calPlayback.get(Calendar.MONTH) + 1
					pos.day = calPlayback.get(Calendar.DAY_OF_MONTH)
					pos.hour = calPlayback.get(Calendar.HOUR_OF_DAY)
					pos.minute = calPlayback.get(Calendar.MINUTE)
					pos.second = calPlayback.get(Calendar.SECOND)
					logic.seekPlayBack(deviceID, mChannel, 0, pos)
					logic.controlPlayBack(deviceID, mChannel, 0, 4)
					logic.forceIframe(deviceID, mChannel, 0)
					// The listener learns of the start only after the seek and playback commands
					// have been sent.
					downloadListener?.onStart()
				}
			} else {

				// Only the first positive reply before playback starts is used to start it.
				// Replies with `state` 0 or below, or any reply after `playbackStarted`, fall to
				// the timeline branch.
				if (state > 0 && !playbackStarted) {
					// Records accumulate across replies until one can be popped, and the popped
					// head sets where playback begins.
					filteredRecords?.let { playbackList.addAll(it) }
					var req: LOGIC_RECORD_INFO? = if (playbackList.isNotEmpty()) {
						playbackList.pop()
					} else null

					if (req != null) {

						Log.e(TAG, "startPlayBack error = ${logic.startPlayBack(deviceID, mChannel, 0, req.start, filteredRecords?.last()?.end, filteredRecords, true)}")
						val start = req.start
						val end = req.end
						Log.e(TAG, "FOUND start ${start?.year}.${start?.month}.${start?.day} ${start?.hour}:${start?.minute}:${start?.second} end ${end?.year}.${end?.month}.${end?.day} ${end?.hour}:${end?.minute}:${end?.second} size = ${records?.size}")
						val calPlayback = Calendar.getInstance()
						calPlayback.timeInMillis = state * 1000L
						val pos = LOGIC_TIME()
						pos.year = calPlayback.get(Calendar.YEAR)
						pos.month = calPlayback.get(Calendar.MONTH) + 1
						pos.day = calPlayback.get(Calendar.DAY_OF_MONTH)
						pos.hour = calPlayback.get(Calendar.HOUR_OF_DAY)
						pos.minute = calPlayback.get(Calendar.MINUTE)
						pos.second = calPlayback.get(Calendar.SECOND)
						logic.seekPlayBack(deviceID, mChannel, 0, pos)
						// From here on, `onPlayBackDecoderYUV` accepts frames.
						playbackStarted = true
					}
				} else {
					// Timeline entries are in milliseconds, unlike the seconds in `lastTime`. The
					// reused calendar keeps the current milliseconds for both `start` and `end`.
					val entries = filteredRecords?.map {
						val calendar = Calendar.getInstance()
						calendar.set(it.start.year, it.start.month - 1, it.start.day, it.start.hour, it.start.minute, it.start.second)
						val start = calendar.timeInMillis
						calendar.set(it.end.year, it.end.month - 1, it.end.day, it.end.hour, it.end.minute, it.end.second)
						val end = calendar.timeInMillis
						// record type 0 is reported as 1, every other type as 2
						IDevice.PlaybackEntry(
							start,
							end,
							if (it.type == 0) 1 else 2
						)
					}

					// A null record list still calls the listener, with an empty map.
					if (entries == null) {
						playbackListener?.onGetPlaybackMap(ArrayList())
					} else {
						playbackListener?.onGetPlaybackMap(ArrayList(entries))
					}
				}
			}
		}

		override fun onPlayBackAudio(channel: Int, time: LOGIC_TIME?, audioInfo: LOGIC_AFRAME_INFO?, dataAudio: ByteArray?) {
			// Unlike live audio, playback audio is not gated by `mPaused`.
			if (dataAudio != null) {
				audio?.write(dataAudio, 0, dataAudio.size)
				if (audioInfo != null && recHandler >= 0) {
					Mp4Enc.setAudioParam(recHandler, audioInfo.encode_type, audioInfo.sampleRate, 1)
					Mp4Enc.insertAudioBuffer(recHandler, dataAudio, dataAudio.size)
				}
			}
		}
	}

	/**
	 * Set only by a successful `login` and cleared by `logout`; `start` uses it to choose between
	 * logging in and listing channels.
	 */
	private var logged = false

	/** The settings screen calls this before the login (it then waits for CONNECTED) and after it, to read the channel list. */
	override fun start(): Int? {
		if (logged) getAnalogChannelList() else login()
		return null
	}

	/**
	 * Blocks the calling thread for up to 5000 ms in `waitDeviceLogin`. The listener is registered
	 * before the wait so that state callbacks during login are delivered. On failure it is removed
	 * again, and nothing is reported from this method.
	 */
	override fun login() {
		val lp = LOGIC_DEVICE_LOGIN_PARAM()
		lp.ip = ip
		lp.port = port
		lp.pwd = password
		lp.user = login
		deviceID = logic.loginDevice(lp)
		VSSListenersManager.instance.addListener(deviceID, mChannel, vssListener)
		val result = logic.waitDeviceLogin(deviceID, 5000)
		Log.e(TAG, "result= $result deviceID = $deviceID")
		if (result) {
			logged = true
			onStateConnectionListener?.onStateChanged(ConnectionState.CONNECTED)
		} else {
			VSSListenersManager.instance.removeListener(deviceID, mChannel, vssListener)
		}
	}

	override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

	var mQuality = false
	private var mIsPlayback = false
	/**
	 * `stop` runs first so that both live streams and playback are closed; a null `isQuality`
	 * keeps the previous choice, and quality true selects stream 0, otherwise stream 1.
	 */
	override fun play(isQuality: Boolean?) {
		stop()
		if (isQuality != null) mQuality = isQuality
		mIsPlayback = false
		logic.startRealPlay(deviceID, mChannel, if (mQuality) 0 else 1, true)
	}

	/**
	 * Both stream indexes are stopped because `play` may have opened either one. Sound is also
	 * switched off, so callers must call `setSound(true)` again after `play`.
	 */
	override fun stop() {
		logic.stopRealPlay(deviceID, mChannel, 0)
		logic.stopRealPlay(deviceID, mChannel, 1)
		logic.stopPlayBack(deviceID, mChannel, 0)
		setSound(false)
		mPaused = false
		mIsPlayback = false
	}

	/**
	 * Unregisters the listener before logging out, so no callbacks reach this object afterwards.
	 */
	override fun logout() {
		logged = false
		VSSListenersManager.instance.removeListener(deviceID, mChannel, vssListener)
		logic.logoutDevice(deviceID)
	}

	private var playbackStarted: Boolean = false
	/**
	 * `startDate` and `endDate` are in milliseconds, unlike `playArchive`, and the query uses
	 * `channel`, not `mChannel`. The last argument, 0, sends the reply to the timeline branch of
	 * `onQueryRecord`. The listener replaces any earlier one.
	 */
	override fun getPlaybackMap(startDate: Long, endDate: Long, channel: Int, listener: IDevice.OnPlaybackMap) {
		playbackListener = listener
		val calFrom = Calendar.getInstance()
		calFrom.timeInMillis = startDate
		val from = LOGIC_TIME()
		from.year = calFrom.get(Calendar.YEAR)
		from.month = calFrom.get(Calendar.MONTH) + 1
		from.day = calFrom.get(Calendar.DAY_OF_MONTH)
		from.hour = calFrom.get(Calendar.HOUR_OF_DAY)
		from.minute = calFrom.get(Calendar.MINUTE)
		from.second = calFrom.get(Calendar.SECOND)

		val calTo = Calendar.getInstance()
		calTo.timeInMillis = endDate
		val to = LOGIC_TIME()
		to.year = calTo.get(Calendar.YEAR)
		to.month = calTo.get(Calendar.MONTH) + 1
		to.day = calTo.get(Calendar.DAY_OF_MONTH)
		to.hour = calTo.get(Calendar.HOUR_OF_DAY)
		to.minute = calTo.get(Calendar.MINUTE)
		to.second = calTo.get(Calendar.SECOND)

		logic.queryRecord(deviceID, channel, 0, from, to, 0)
	}

	/**
	 * Download state: the times are epoch seconds, and `downloadingArchive` sends `onQueryRecord`
	 * down its download branch.
	 */
	private var downloadingArchive = false
	private var downloadListener: IDevice.ArchiveDownloadListener? = null
	private var startTimeDownloading: Long = 0
	private var endTimeDownloading: Long = 0

	/**
	 * Times are epoch seconds. `playbackStarted` is reset so that frames are dropped until the
	 * query reply seeks, and `stop` also clears `mPaused` and turns sound off.
	 */
	override fun playArchive(startTime: Long, endTime: Long) {
		lastTime = startTime
		playbackStarted = false
		stop()
		playbackList.clear()
		mIsPlayback = true
		val calFrom = Calendar.getInstance()
		calFrom.timeInMillis = startTime * 1000
		val from = LOGIC_TIME()
		from.year = calFrom.get(Calendar.YEAR)
		from.month = calFrom.get(Calendar.MONTH) + 1
		from.day = calFrom.get(Calendar.DAY_OF_MONTH)
		from.hour = calFrom.get(Calendar.HOUR_OF_DAY)
		from.minute = calFrom.get(Calendar.MINUTE)
		from.second = calFrom.get(Calendar.SECOND)

		val calTo = Calendar.getInstance()
		calTo.timeInMillis = endTime * 1000
		val to = LOGIC_TIME()
		to.year = calTo.get(Calendar.YEAR)
		to.month = calTo.get(Calendar.MONTH) + 1
		to.day = calTo.get(Calendar.DAY_OF_MONTH)
		to.hour = calTo.get(Calendar.HOUR_OF_DAY)
		to.minute = calTo.get(Calendar.MINUTE)
		to.second = calTo.get(Calendar.SECOND)

		logic.queryRecord(deviceID, mChannel, 0, from, to, startTime.toInt())
	}

	override fun isLive() = !mIsPlayback

	/**
	 * Returns seconds in both modes: the last playback frame time, or the wall clock.
	 */
	override fun getCurrentTime(): Long = if (mIsPlayback) lastTime else Date().time / 1000

	override fun setOnStateConnectionListener(listener: IDevice.OnStateConnectionListener?) {
		onStateConnectionListener = listener
	}

	/**
	 * Reuses another `DeviceVSS`'s login id and registers this object's listener on its own
	 * channel; it does not set `logged`, and any other device type is ignored.
	 */
	override fun shareConnectWith(device: IDevice?) {
		if (device is DeviceVSS) {
			deviceID = device.deviceID
			VSSListenersManager.instance.addListener(deviceID, mChannel, vssListener)
		}
	}

	override fun setQuality(quality: Boolean) {
		mQuality = quality
	}

	override fun getQuality() = mQuality

	/**
	 * Returns `path` plus `.jpg` unless the cast or `getBitmap` throws, or the callback gets a
	 * null bitmap before the method returns; in those cases it returns an empty string. The JPEG
	 * is written at quality 100.
	 */
	override fun getScreenshot(path: String): String {
		var v = "$path.jpg"
		var out: FileOutputStream? = null
		try {
			surface as ZenleroGLSurfaceView
			surface.getBitmap(object : ZenleroGLSurfaceView.BitmapReadyCallbacks {
				override fun onBitmapReady(bitmap: Bitmap?) {
					if (bitmap != null) {
						val fullPath = "$path.jpg"
						val file = File(fullPath)
						out = FileOutputStream(file)
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
					} else {
						v = ""
					}
				}
			})
		} catch (e: Exception) {
			Log.e(TAG, "$e")
			v = ""
		} finally {
			out?.close()
		}
		return v
	}

	override fun setChannel(index: Int) {
		mChannel = index
	}

	override fun getChannel() = mChannel

	/**
	 * Fields are joined without separators.
	 */
	override fun hash(): String = "$ip$port$login${mChannel}"
	/**
	 * Only the id is taken; unlike `shareConnectWith`, no listener is registered here.
	 */
	override fun useConnection(conn: DeviceConnection) {
		deviceID = conn.vssDeviceID
	}

	override fun getView() = surface as View?

	override fun setIpAndPort(ip: String, port: Int) {
		this.ip = ip
		this.port = port
	}

	override fun setSettingsListener(listener: IDevice.SettingsListener?) {
		settingsListener = listener
	}

	/**
	 * Always reports an empty channel list.
	 */
	override fun getAnalogChannelList() {
		settingsListener?.onAnalogChannels(arrayListOf())
	}

	private var settingsListener: IDevice.SettingsListener? = null

	/**
	 * Playback is paused with command 1, while live view stops the stream currently selected by
	 * `mQuality`.
	 */
	override fun pause() {
		mPaused = true
		if (mIsPlayback)
			logic.controlPlayBack(deviceID, mChannel, 0, 1)
		else
			logic.stopRealPlay(deviceID, mChannel, if (mQuality) 0 else 1)
	}

	override fun isPaused() = mPaused

	override fun resume() {  // play
		mPaused = false
		if (mIsPlayback) {
			logic.controlPlayBack(deviceID, mChannel, 0, 0)
		} else {
			logic.startRealPlay(deviceID, mChannel, if (mQuality) 0 else 1, true)
		}
	}

	/**
	 * Only exact float matches map to SDK codes; any other speed, such as 3f, sends 0, the same as
	 * 1x.
	 */
	override fun setPlaySpeed(speed: Float) {
			val s = when (speed) {
				0.125f -> 10
				0.25f -> 9
				0.5f -> 8
				1f -> 0
				2f -> 5
				4f -> 6
				8f -> 4
				else -> 0
			}
			logic.controlPlayBack(deviceID, mChannel, 0, s)
	}

	private var soundEnabled = false

	/**
	 * Each enable builds a new 8000 Hz mono 16-bit PCM stream after releasing the old one, so
	 * enabling twice leaves one track. The callbacks write the received bytes to it directly.
	 */
	override fun setSound(enabled: Boolean) {
		soundEnabled = enabled
		if (enabled) {
			val minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
			audio?.release()
			audio = AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM)
			audio?.play()
		} else {
			audio?.stop()
			audio?.release()
			audio = null
		}
	}

	/**
	 * `recHandler` is set before the SDK is asked for a frame, so the callbacks begin writing at
	 * once.
	 */
	override fun startLiveRec(fileName: String) {
		recHandler = Mp4Enc.getInstance()
		Mp4Enc.startWrite(recHandler, fileName)
		logic.forceIframe(deviceID, mChannel, if (mQuality) 0 else 1)
	}

	override fun stopLiveRec() {
		Mp4Enc.stop(recHandler)
		Mp4Enc.releaseInstance(recHandler)
		recHandler = -1
	}

	private var archiveFilePath: String = ""
	/**
	 * `duration` is in minutes: time 1000 with duration 10 gives an end of 1600. The encoder is
	 * opened before `playArchive` so that `onPlayBackVideo` can write into it.
	 */
	override fun startLoadArchive(time: Long, duration: Int, fileName: String, listener: IDevice.ArchiveDownloadListener) {
		archiveFilePath = fileName
		downloadingArchive = true
		recHandler = Mp4Enc.getInstance()
		Mp4Enc.startWrite(recHandler, fileName)
		startTimeDownloading = time
		endTimeDownloading = time + 60 * duration
		downloadListener = listener
		playArchive(time, endTimeDownloading)
	}

	/**
	 * Deletes the partial file, closes the encoder and restarts a 24-hour playback from
	 * `lastTime`; the download listener is not called.
	 */
	override fun cancelLoadArchive() {
		if (File(archiveFilePath).exists()) {
			File(archiveFilePath).delete()
		}
		Mp4Enc.stop(recHandler)
		Mp4Enc.releaseInstance(recHandler)
		recHandler = -1
		downloadingArchive = false
		playArchive(lastTime, lastTime + 86400)
	}

	/**
	 * Zoom code 4 or 5 is held for 3000 * level / 50 ms, clamped to 200..3000. Level 10 holds for
	 * 600 ms; level 100 gives 6000, which is capped at 3000.
	 */
	override fun doPtzZoom(isPlus: Boolean, level: Int) {
		val move = if (isPlus) 4 else 5
		logic.ptzControl(deviceID, mChannel, move, 3, true)
		val ptzTimer = Timer("ptzEnd", false)
		ptzTimer.schedule(timerTask {
			logic.ptzControl(deviceID, mChannel, move, 3, false)
			ptzTimer.cancel()
		}, (min(max(3000.0 * level / 50, 200.0), 3000.0).toLong()))
	}

	override fun doPtz(action: Double, progress: Double, ptzSpeed: Double) {
		// Reverse mode rotates the angle by 180 degrees, so 30 becomes 210.
		var angle = if (AppSettings.getInstance(activity).ptzReverse) (action + 180) % 360 else action
		// 0 = up, 1 = down, 2 = left, 3 = right
		val move = when (angle.toFloat()) {
			in 0f..22.5f -> intArrayOf(0)
			in (360 - 22.5f)..360f -> intArrayOf(0)
			in (45 - 22.5f)..(45 + 22.5f) -> intArrayOf(0, 3)
			in (90 - 22.5f)..(90 + 22.5f) -> intArrayOf(3)
			in (135 - 22.5f)..(135 + 22.5f) -> intArrayOf(3, 1)
			in (180 - 22.5f)..(180 + 22.5f) -> intArrayOf(1)
			in (225 - 22.5f)..(225 + 22.5f) -> intArrayOf(2, 1)
			in (270 - 22.5f)..(270 + 22.5f) -> intArrayOf(2)
			in (315 - 22.5f)..(315 + 22.5f) -> intArrayOf(2, 0)
			else -> intArrayOf()
		}
		// With progress 50 and speed 5, realSpeed is 55, giving device speed 5 and a hold of 1000
		// ms; the hold is clamped to 500..2000 ms.
		val realSpeed = progress + ptzSpeed
		val ptzSpeedDevice = min(max(10 * realSpeed / 110, 1.0), 10.0).toInt()
		val delay = min(max(2000 * realSpeed / 110, 500.0), 2000.0).toInt()
		// Diagonals start two directions and stop both after the delay. At a shared edge such as
		// 22.5, the first matching branch wins, and a negative angle matches nothing, so nothing
		// is sent.
		if (move.isNotEmpty()) {
			Log.e("ptzCommand", "Request command here $move  $ptzSpeedDevice $delay")
			for (m in move) logic.ptzControl(deviceID, mChannel, m, 0, true)
			val ptzTimer = Timer("ptzCommand", false)
			ptzTimer.schedule(timerTask {
				for (m in move) logic.ptzControl(deviceID, mChannel, m, 0, false)
				ptzTimer.cancel()
			}, delay.toLong())
		}
	}

	/**
	 * Angles that match no range send code 1000 unchanged to the SDK.
	 */
	override fun doPtzSimple(action: Double, isDown: Boolean) {
		var angle = if (AppSettings.getInstance(activity).ptzReverse) (action + 180) % 360 else action
		val move = when (angle.toFloat()) {
			in (360 - 22.5f)..360f -> 0
			in 0f..22.5f -> 0
			in (45 - 22.5f)..(45 + 22.5f) -> 6
			in (90 - 22.5f)..(90 + 22.5f) -> 3
			in (135 - 22.5f)..(135 + 22.5f) -> 7
			in (180 - 22.5f)..(180 + 22.5f) -> 1
			in (225 - 22.5f)..(225 + 22.5f) -> 5
			in (270 - 22.5f)..(270 + 22.5f) -> 2
			in (315 - 22.5f)..(315 + 22.5f) -> 4
			else -> 1000
		}
		Log.e("ptzCommand", "$move $isDown")
		logic.ptzControl(deviceID, mChannel, move, 0, !isDown)
	}

	/**
	 * Same as `doPtzZoom`, but with a fixed 500 ms hold.
	 */
	override fun doPtzZoomSimple(isPlus: Boolean) {
		val move = if (isPlus) 4 else 5
		logic.ptzControl(deviceID, mChannel, move, 3, true)
		val ptzTimer = Timer("ptzEnd", false)
		ptzTimer.schedule(timerTask {
			logic.ptzControl(deviceID, mChannel, move, 3, false)
			ptzTimer.cancel()
		}, 500)
	}

	/**
	 * Cloud alarm settings depend only on `isCloud`; every other setting uses the interface
	 * default.
	 */
	override fun isSupportSetting(setting: DeviceSettings) = when (setting) {
		DeviceSettings.CLOUD_ALARM_SETTINGS -> isCloud
		else -> super<IDevice>.isSupportSetting(setting)
	}
}
