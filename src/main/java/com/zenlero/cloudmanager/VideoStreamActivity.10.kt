package com.zenlero.cloudmanager

import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudmanager.adapters.CloudPlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.adapters.TuyaPlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.utils.getPicturesFolder
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import org.jetbrains.anko.doAsync
import java.util.Calendar
import java.util.Date

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    private lateinit var currentItem: TreeItem
    var isLandscapeMode = false
    lateinit var currentFragment: SplitterFragment
    lateinit var devInterfaces: Map<Int, IDevice>
    private var currentMinPos: Int = 0
    private var isInRecState = false
    private lateinit var recFileName: String
    private var lastIndex : Int = 0
    private var playbackPreviewImageAdapter: PlaybackPreviewImageAdapter? = null
    private var selectedSnapshotItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem? = null
    private var archiveLoaded: Boolean = false

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED,
    }

    /* ==================== snapshot bar ========================== */

    private var cloudPlaybackItem: MenuItem? = null

    /* ==================== bottom snapshots sheet dialog ========================== */

    private lateinit var bottomSnapshotsSheetDialog: BottomSheetDialog

    /**
     * Here the splitter height is set only in onSizeChanged, once the adapter reports how many
     * snapshots it has. The cloud bar sets it upfront from the camera flag.
     */
    private fun loadSnapshotBarTuya(tuyaItem: TuyaDeviceItem, index: Int, archiveDev: IDevice?) {
        val clParams = findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams as ConstraintLayout.LayoutParams
        findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = clParams

        playbackPreviewImageAdapter = TuyaPlaybackPreviewImageAdapter(this, mutableListOf(), tuyaItem.tuyaId, RatioType.W16H9)
        findViewById<RecyclerView>(R.id.playback_preview_list).adapter = playbackPreviewImageAdapter

        // currentTime is in seconds and is scaled to milliseconds. Without an archive device, the
        // current wall-clock second is used, so the bar always opens at "now".
        playbackPreviewImageAdapter?.updateSnapshots((archiveDev?.currentTime ?: (Date().time / 1000)) * 1000)
        findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.VISIBLE
        playbackPreviewImageAdapter?.setOnPlaybackPreviewImageItemListener(
                object : PlaybackPreviewImageAdapter.OnPlaybackPreviewImageItemListener {
                    override fun onClicked(accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        state = SplitterState.ARCHIVE

                        // Snapshot times are in milliseconds and playArchive takes seconds. A
                        // 24-hour window opens from the snapshot: time 5000000 ms gives start 5000
                        // and end 91400.
                        playArchive(accountAdapterItem.time / 1000, accountAdapterItem.time / 1000 + 60 * 60 * 24, true)
                    }

                    override fun onLongTouch(index: Int, accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        selectedSnapshotItem = accountAdapterItem
                        bottomSnapshotsSheetDialog.show()
                    }

                    // The listener captures clParams, so every size change edits the same params
                    // already assigned to the container. Two thirds of the height go to video when
                    // snapshots exist, otherwise nearly all of it.
                    override fun onSizeChanged(size: Int) {
                        if (size > 0) {
                            clParams.matchConstraintPercentHeight = 0.6666f
                            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
                        } else {
                            clParams.matchConstraintPercentHeight = 0.9999f
                            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
                        }
                        // The button is shown only once: while hidden, in portrait, and with at
                        // least one snapshot, so the argument is always true here.
                        if (findViewById<AppCompatImageView>(R.id.snapshots_button).visibility != View.VISIBLE && !isLandscapeMode && size > 0) {
                            showSnapshotsButton(size > 0)
                        }
                    }
                })
        startRefreshTimer()
    }

    private fun loadSnapshotBar(cloudItem: CameraCloud, archiveDev: IDevice?) {
        val clParams = findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams as ConstraintLayout.LayoutParams
        val hasSnapshots = cloudItem.camera_has_cloud_snapshots
        if (hasSnapshots) {
            clParams.matchConstraintPercentHeight = 0.6666f
            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
        } else {
            clParams.matchConstraintPercentHeight = 0.9999f
            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = clParams

        playbackPreviewImageAdapter = CloudPlaybackPreviewImageAdapter(this, mutableListOf(), cloudDevArchive.cameraID, if (is16w9h()) RatioType.W16H9 else RatioType.W1H1)
        findViewById<RecyclerView>(R.id.playback_preview_list).adapter = playbackPreviewImageAdapter

        // Unlike the Tuya bar, a missing archive device falls back to 0 rather than the current
        // time.
        playbackPreviewImageAdapter?.updateSnapshots((archiveDev?.currentTime ?: 0L) * 1000)
        findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.VISIBLE
        playbackPreviewImageAdapter?.setOnPlaybackPreviewImageItemListener(
                object : PlaybackPreviewImageAdapter.OnPlaybackPreviewImageItemListener {
                    override fun onClicked(accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        state = SplitterState.ARCHIVE

                        // Same window as the Tuya bar: start at the snapshot second and run for
                        // 86400 seconds.
                        playArchive(accountAdapterItem.time / 1000, accountAdapterItem.time / 1000 + 60 * 60 * 24, true)
                    }

                    override fun onLongTouch(index: Int, accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        selectedSnapshotItem = accountAdapterItem
                        bottomSnapshotsSheetDialog.show()
                    }

                    override fun onSizeChanged(size: Int) {
                        // Gated on the camera's snapshot flag rather than the reported size, so an
                        // empty list can still pass false.
                        if (findViewById<AppCompatImageView>(R.id.snapshots_button).visibility != View.VISIBLE && !isLandscapeMode && hasSnapshots) {
                            showSnapshotsButton(size > 0)
                        }
                    }
                })
        startRefreshTimer()
    }

    /* ==================== archive ========================== */

    private fun loadArchive(force: Boolean = true) {
        if (archiveLoaded && !force) return
        // Returns before archiveLoaded is set, so a later non-forced call can still load once the
        // menu item exists.
        if (cloudPlaybackItem == null) return
        archiveLoaded = true
        val index: Int
        val archiveDev: IDevice?
        showCloudPlaybackIfNeed()
        // Both checks use "!= false", so they pass only when the cloud playback item is visible
        // and checked; the null case has already returned above. showCloudPlaybackIfNeed runs
        // first so its visibility is current.
        if (cloudPlaybackItem?.isVisible != false && cloudPlaybackItem?.isChecked != false) {
            index = currentFragment.selectedChild
            archiveDev = cloudDevArchive
            // get camera id and preview control
            val cloudItem = currentCloudCamera
            if (cloudItem != null) { // cloud enabled
                cloudDevArchive.cameraID = cloudItem.camera_id.toLong()
                loadSnapshotBar(cloudItem, archiveDev)
            } else {
                // 0 marks a camera with no cloud binding.
                cloudDevArchive.cameraID = 0L
            }
            Log.e("ARCHIVE", "CLOUD ARCHIVE! id: ${cloudDevArchive.cameraID}")
        } else { // get channel id for archive device
            index = currentFragment.selectedChild
            archiveDev = devInterfaces[index]
            // With no device on this channel, the flag is cleared so the next non-forced call
            // retries, and no timeline callback is set below.
            if (devInterfaces[index] == null) {
                archiveLoaded = false
            }
            Log.e("ARCHIVE", "LOCAL ARCHIVE!")
            // get camera id and preview control
            val cloudItem = currentCloudCamera
            if (cloudItem != null) { // cloud enabled
                // The old adapter is dropped before loadSnapshotBar installs a new one for this
                // camera.
                findViewById<RecyclerView>(R.id.playback_preview_list).adapter = null
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
                cloudDevArchive.cameraID = cloudItem.camera_id.toLong()
                loadSnapshotBar(cloudItem, archiveDev)
            } else if (currentItem !is TuyaDeviceItem) {
                findViewById<RecyclerView>(R.id.playback_preview_list).adapter = null
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
            }
        }
        if (archiveDev != null) {
            findViewById<TimeBarView>(R.id.timeBarView).setUpdateMapCallback(
                    LoadArchiveCallback(index, archiveDev, this))
        }
    }

    internal fun setTimelineButtonsEnabled(enabled: Boolean) {
        findViewById<AppCompatImageView>(R.id.left_rewind).isEnabled = enabled
        findViewById<AppCompatImageView>(R.id.right_rewind).isEnabled = enabled
        findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = enabled
        // currentFragment is lateinit; if it is not yet set, the exception is swallowed and only
        // the PTZ button is left as it was. Wi-Fi kit devices never get their PTZ button changed
        // here.
        try {
            val index = currentFragment.selectedChild
            if (devInterfaces[index] !is DeviceWifiKit) {
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = enabled
            }
        } catch (ex: Exception) { 
            //ignore
        }
        findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = enabled
        findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = enabled
        // A Tuya intercom never gets the quality button enabled.
        if (currentItem is TuyaDeviceItem && (currentItem as DeviceItem?)?.deviceType == DeviceType.INTERCOM.type) {
            findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
        } else {
            findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = enabled
        }
        // Disabling also resets the zoom to its first step and restores the matching icon and
        // orientation icons.
        if (!enabled) {
            currentMinPos = 0 // Стартовое положение
            findViewById<AppCompatImageView>(R.id.zoom_button).setImageResource(R.drawable.timespan180step1)
            setOrientationIcons(!isLandscapeMode)
        }
    }

    /* ================================================================================================================== */
    /*                                             Snapshots handling                                                     */
    /* ================================================================================================================== */

    private fun doSnapshot() {
        // Runs on a background thread, so the half-second sleep below never blocks the UI thread.
        doAsync {
            val index = currentFragment.selectedChild
            if (index >= 0) {
                val folder = getPicturesFolder(this@VideoStreamActivity)
                val calendar = Calendar.getInstance()
                // Channel numbers in file names are 1-based, and the millisecond timestamp keeps
                // names distinct. The device adds the extension and returns the final name; an
                // empty name means failure.
                val filePath = "$folder/${currentItem.name}_${index + 1}_${calendar.timeInMillis}"
                val fileName =
                        if (findViewById<SplitterLayout>(R.id.splitter).isCloudVisible) {
                            cloudDevArchive.getScreenshot(filePath)
                        } else {
                            devInterfaces[index]?.getScreenshot(filePath)!!
                        }

                if (fileName.isNotEmpty()) {
                    val mediaPlayer: MediaPlayer? = MediaPlayer.create(
                            this@VideoStreamActivity,
                            Uri.parse("file:///system/media/audio/ui/camera_click.ogg")
                    )
                    mediaPlayer?.start() // no need to call prepare(); create() does that for you

                    Thread.sleep(500)

                    // Добавляем в медиа-библиотеку, чтобы видно было
                    MediaScannerConnection.scanFile(
                            this@VideoStreamActivity,
                            arrayOf(fileName),
                            arrayOf("image/jpeg", "image/png"),
                            null
                    )

                    showNotification(getString(R.string.common_messages_photos_make_snapshot_success),
                            SnapshotSuccessCallback(this@VideoStreamActivity, fileName))
                } else {
                    showNotification(getString(R.string.common_messages_photos_make_snapshot_fail))
                }
            }
        }
    }

    /* ================================================================================================================== */
    /*                                          Live Recording methods                                                    */
    /* ================================================================================================================== */
    private fun doLiveRec() {
        // A negative index means no channel is selected, and nothing is recorded.
        val index = currentFragment.selectedChild
        if (index >= 0) {
            val folder = getPicturesFolder(this)
            val calendar = Calendar.getInstance()
            recFileName = "$folder/${currentItem.name}_${index + 1}_${calendar.timeInMillis}.mp4"
            devInterfaces[index]?.startLiveRec(recFileName)

            // Добавляем в медиа-библиотеку, чтобы видно было
            MediaScannerConnection.scanFile(
                this,
                arrayOf(recFileName),
                null,
                null
            )

            // Keeps the channel the recording was started on, since the selection can change while
            // recording.
            lastIndex = index
            isInRecState = true
        }
    }

}
