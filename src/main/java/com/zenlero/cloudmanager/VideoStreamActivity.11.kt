package com.zenlero.cloudmanager

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.getPicturesFolder
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimerTask
import org.jetbrains.anko.doAsync

@SuppressLint("SimpleDateFormat", "WrongConstant", "UseSwitchCompatOrMaterialCode")
class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    val TAG = VideoStreamActivity::class.qualifiedName

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    lateinit var currentItem: TreeItem
    private lateinit var devInterfaces: MutableMap<Int, IDevice>
    lateinit var recFileName: String
    private var isLandscapeMode = false
    private var activityBackground = false
    private var skipRestartOnce = false
    private var isSoundOn = false
    private var isIntercomOn = false
    private var lastIndex = -1
    private var isSpeedUp = false
    private var isInRecState = false

    private var refreshTimerTask: TimerTask? = null
    private var currentTime: Long = 0
    lateinit var state: SplitterState
    private lateinit var currentFragment: SplitterFragment

    private var intentResultIsSet = false

    private fun stopRec() {
        // Does nothing unless a channel was selected by an earlier action.
        if (lastIndex >= 0) {
            devInterfaces[lastIndex]?.stopLiveRec()
            isInRecState = false
            // Registers the file with the media scanner so it shows up in the gallery.
            MediaScannerConnection.scanFile(this@VideoStreamActivity, arrayOf(recFileName), null, null)
            if (File(recFileName).exists()) {
                showNotification(getString(R.string.common_messages_photos_record_video_success)) {
                    runOnUiThread {
                        val file = File(recFileName)
                        var photoURI: Uri
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= 24) {
                                photoURI = FileProvider.getUriForFile(this@VideoStreamActivity, "$packageName.provider", file)
                            } else {
                                photoURI = file.toUri()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                            photoURI = file.toUri()
                        }
                        // Without the read grant, the player could not open the content URI.
                        val mediaPlayerIntent = Intent(Intent.ACTION_VIEW).setDataAndType(photoURI, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(mediaPlayerIntent)
                    }
                }
            } else {
                showNotification(getString(R.string.common_messages_photos_record_video_fail))
            }
        }
    }

    /**
     * DeviceFUN uses push-to-talk, where sound and intercom exclude each other. Other devices can
     * have both on at once.
     */
    fun switchSound(newState: Boolean) {
        (currentDev as? DeviceFUN)?.apply { switchSoundPushToTalk(newState) } ?: kotlin.run {
            switchSoundNormal(newState)
        }
    }

    private fun switchSoundNormal(newState: Boolean) {
        val selectedChannel = currentFragment.selectedChild
        if (currentDev != null && newState) {
            currentDev?.setSound(true)
            lastIndex = selectedChannel
            findViewById<AppCompatImageView>(R.id.sound_button).isSelected = true
        } else if (!newState) {
            findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
            for (device in devInterfaces) {
                device.value.setSound(false)
            }
        }
        isSoundOn = newState
    }

    /**
     * Turning sound on here stops the intercom first and clears the mic button.
     */
    private fun switchSoundPushToTalk(newState: Boolean) {
        val selectedChannel = currentFragment.selectedChild
        if (currentDev != null && newState) {
            currentDev?.stopIntercom()
            currentDev?.setSound(true)
            lastIndex = selectedChannel
            isIntercomOn = false
            findViewById<AppCompatImageView>(R.id.mic_button).isSelected = false
            findViewById<AppCompatImageView>(R.id.sound_button).isSelected = true
        } else if (!newState) {
            findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
            for (device in devInterfaces) {
                device.value.setSound(false)
            }
        }
        isSoundOn = newState
    }


    fun switchIntercom(newState: Boolean) {
        (currentDev as? DeviceFUN)?.apply { switchIntercomPushToTalk(newState) } ?: kotlin.run {
            switchIntercomNormal(newState)
        }
    }

    private fun switchIntercomNormal(newState: Boolean) {
        lastIndex = currentFragment.selectedChild
        currentDev?.apply {
            if (newState) {
                findViewById<AppCompatImageView>(R.id.mic_button).isSelected = true
                this.startIntercom()
                // In normal mode, starting the intercom also turns sound on if it was off.
                if (!isSoundOn) {
                    findViewById<AppCompatImageView>(R.id.sound_button).isSelected = true
                    isSoundOn = true
                    this.setSound(true)
                }
            } else {
                findViewById<AppCompatImageView>(R.id.mic_button).isSelected = false
                this.stopIntercom()
            }
        }
        // With no current device, switching off is applied to every device.
        if (currentDev == null && !newState) {
            for (device in devInterfaces) {
                device.value.stopIntercom()
            }
        }
        isIntercomOn = newState
    }

    /**
     * Intercom on mutes sound. Intercom off brings sound back, so one of the two is always active
     * on the current device.
     */
    private fun switchIntercomPushToTalk(newState: Boolean) {
        lastIndex = currentFragment.selectedChild
        currentDev?.apply {
            if (newState) {
                findViewById<AppCompatImageView>(R.id.mic_button).isSelected = true
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                isIntercomOn = true
                isSoundOn = false
                this.setSound(false)
                this.startIntercom()
            } else {
                findViewById<AppCompatImageView>(R.id.mic_button).isSelected = false
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = true
                isIntercomOn = false
                isSoundOn = true
                this.stopIntercom()
                this.setSound(true)
            }
        }
        if (currentDev == null && !newState) {
            isIntercomOn = false
            for (device in devInterfaces) {
                device.value.stopIntercom()
            }
        }
    }

    fun speedUp(newState: Boolean) {
        val selectedChannel = currentFragment.selectedChild
        if (currentDev != null)
            if (newState) {
                // Speed-up plays at 8x. Turning it off goes back to 1x, and resets all devices
                // when none is current.
                currentDev?.setPlaySpeed(8f)
                findViewById<AppCompatImageView>(R.id.speed_button).isSelected = true
                lastIndex = selectedChannel
            } else {
                currentDev?.setPlaySpeed(1f)
                findViewById<AppCompatImageView>(R.id.speed_button).isSelected = false
            }
        if (currentDev == null && !newState) {
            for (device in devInterfaces) {
                device.value.setPlaySpeed(1f)
            }
        }
        isSpeedUp = newState
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each code retries its action only if the first permission was granted. An empty result
        // is ignored.
        when (requestCode) {
            // snapshot
            1000 -> {
                if (grantResults.isNotEmpty())
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doSnapshot()
                    }
            }

            // live recording
            1001 -> {
                if (grantResults.isNotEmpty())
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doLiveRec()
                    }
            }

            // archive download
            1004 -> {
                if (grantResults.isNotEmpty()) {
                    val writePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                }
            }

            // archive time picker
            1005 -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showArchiveChoosingTimeDialog()
                    }
                }
            }
        }
    }

    /**
     * Back first offers to cancel a running download. If the view is disabled, it exits. A
     * single-channel view with several devices returns to the multi view. Otherwise, result 8 is
     * set unless a result was already given.
     */
    override fun onBackPressed() {
        if (findViewById<TimeBarView>(R.id.timeBarView).progressBarMode) {
            showCancelDialog()
        } else if (state == SplitterState.DISABLED) {
            super.onBackPressed()
        } else if (state != SplitterState.LIVE_MULTI && devInterfaces.size > 1) {
            hideCloudFragment()
            currentFragment.selectItem(-1)
        } else {
            if (!intentResultIsSet) {
                setResult(8)
            }
            super.onBackPressed()
        }
    }

    fun startDownloadingArchive(from: Long, portSuffix: Int) {
        val selectedChannel = currentFragment.selectedChild
        currentDev?.apply {
            if (!this.isLive()) {
                // Rounds down to a whole multiple of 60, e.g. 125 becomes 120. Any value below 60
                // gives 0, and then no download starts.
                val fromInSec = (from - (from % 60))
                if (fromInSec > 0) {
                    val picturesDirectory = getPicturesFolder(this@VideoStreamActivity)
                    val now = Calendar.getInstance()
                    // Name is <pictures>/<item>_<channel+1>_<millis>.mp4, so channel 0 is written
                    // as "_1_".
                    recFileName = "$picturesDirectory/" +
                            "${currentItem.name}_" +
                            (selectedChannel + 1) +
                            "_" + now.timeInMillis + ".mp4"
                    // Marks the download as running; back handling and onRestart check this flag.
                    findViewById<TimeBarView>(R.id.timeBarView).progressBarMode = true
                    val NOTIFICATION_CHANNEL_ID = "general_notification_channel"
                    val builder = NotificationCompat.Builder(this@VideoStreamActivity, NOTIFICATION_CHANNEL_ID).apply {
                        setContentTitle(getString(R.string.gui_elements_playback_download_stages_downloading))
                        setContentText("0%")
                        setSmallIcon(R.drawable.downloadarchive1)
                        priority = NotificationCompat.PRIORITY_LOW
                    }
                    NotificationManagerCompat.from(this@VideoStreamActivity).apply {
                        builder.setProgress(100, 0, false)
                        // Notification id 100 is shared with showCancelDialog, which cancels it.
                        notify(100, builder.build())
                    }
                    startLoadArchive(fromInSec,
                            portSuffix,
                            recFileName,
                            ArchiveDownloadListener(this@VideoStreamActivity, builder))
                    findViewById<View>(R.id.hover_view).visibility = View.VISIBLE
                    // DISABLED and the hover view block the UI while the download runs, and
                    // playback is paused meanwhile.
                    state = SplitterState.DISABLED
                    pauseAll(true)
                    MediaScannerConnection.scanFile(this@VideoStreamActivity, arrayOf(recFileName), null, null)
                }
            }
        }
    }

    fun showCancelDialog() {
        val dialog = Dialog(this)
        val layout = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        layout.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)

        // Cancels the download, deletes the partial file, returns to ARCHIVE and removes
        // notification 100.
        layout.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            if (currentFragment.selectedChild >= 0) {
                currentDev?.cancelLoadArchive()
                prolongLandscapeMenu()
            }
            pauseAll(false)
            File(recFileName).delete()
            findViewById<TimeBarView>(R.id.timeBarView).progressBarMode = false
            dialog.dismiss()
            findViewById<View>(R.id.hover_view).visibility = View.GONE
            state = SplitterState.ARCHIVE
            NotificationManagerCompat.from(this).cancel(100)
        }
        layout.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(layout)
        stayVisibleLandscapeMenu()
        // Restores fullscreen in landscape after the dialog closes, and clears currentDialog in
        // every case.
        dialog.setOnDismissListener {
            if (isLandscapeMode) {
                this@VideoStreamActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
            currentDialog = null
        }
        setDialogWidth(this, dialog)

        dialog.show()
        currentDialog = dialog
    }

    /**
     * Every device is reset to 1x before pausing or resuming, so a speed-up never survives this
     * call. Any exception is logged and stops the remaining steps, including the cloudDevArchive
     * call.
     */
    fun pauseAll(pausePlay: Boolean) {
        try {
            devInterfaces.values.forEach {
                it.setPlaySpeed(1f)
                if (pausePlay) {
                    it.pause()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.play1)
                } else {
                    it.resume()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.pause1)
                }
                setOrientationIcons(!this.isLandscapeMode)
            }

            if (pausePlay) {
                cloudDevArchive.pause()
            } else {
                cloudDevArchive.resume()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onPause() {
        // The task is cancelled but its reference is kept, so onResume can tell that a timer was
        // running.
        refreshTimerTask?.cancel()

        Log.e(TAG, "onPause")
        pauseAll(true)
        activityBackground = true

        // Locks the device map so that the snapshot pass does not run alongside other code
        // synchronized on it.
        synchronized(devInterfaces) {
            if (devInterfaces[0] is DeviceWifiKit) {
                var i = 0
                val cnt = (devInterfaces[0] as DeviceWifiKit?)?.channelsCount ?: 0
                // Runs cnt + 1 times, for channels 0 to cnt inclusive. When channelsCount is null,
                // cnt is 0 and only channel 0 is visited.
                while (i <= cnt) {
                    devInterfaces[0]?.setChannel(i)
                    // The key is the item's unique name with "/" turned into "_", plus the channel
                    // index. For example, "a/b" on channel 2 gives "a_b2".
                    devInterfaces[0]?.setSnapshotKey(currentItem.uniqueName().replace("/", "_") + i)
                    // The value is discarded, so this read matters only for what the getter does.
                    devInterfaces[0]?.lastSnapshot
                    i++
                }
            } else
                devInterfaces.values.forEach {
                    it.lastSnapshot
                }
        }

        // Runs only when the activity is really closing. Settings are saved and devices are closed
        // off the main thread.
        if (isFinishing) {
            // Cleared before stopRec so the recording is only finalised once.
            if (isInRecState) {
                isInRecState = false
                stopRec()
            }

            AppSettings.getInstance(this@VideoStreamActivity).save()
            doAsync {
                closeDevices(false)
            }
        }

        super.onPause()
    }

    override fun onResume() {
        Log.e(TAG, "onResume")
        activityBackground = false
        // The timer is restarted only if one had been started before.
        if (refreshTimerTask != null)
            startRefreshTimer()
        super.onResume()
    }

    override fun onRestart() {
        Log.e(TAG, "onRestart")
        // Device times are not re-initialised during a download. skipRestartOnce suppresses one
        // re-init and is cleared after every restart.
        if (!findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
            if (!skipRestartOnce)
                initDeviceTimes(false)
        skipRestartOnce = false
        super.onRestart()
    }

    private fun updateTime(theTime: Long) {
        // currentTime keeps its last value when theTime is 0 or negative.
        currentTime = if (theTime > 0) theTime else currentTime
        val aCalendar = Calendar.getInstance()
        aCalendar.timeInMillis = theTime

        // Day is padded to two digits and the month uses its short name in the default locale.
        // Time is formatted as, for example, 09:05:03.
        val dateParams = "${aCalendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')} ${aCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())} ${aCalendar.get(Calendar.YEAR)}"
        val timeParams =
                "${aCalendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${aCalendar.get(Calendar.MINUTE).toString().padStart(2, '0')}:${aCalendar.get(Calendar.SECOND).toString().padStart(2, '0')}"
        // Views are touched on the UI thread, so callers may run on any thread.
        runOnUiThread {
            try {
                findViewById<TextView>(R.id.current_time).text = timeParams
                findViewById<TextView>(R.id.current_date).text = dateParams
                findViewById<TextView>(R.id.landscape_current_date).text = "$dateParams / $timeParams"
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }
}
