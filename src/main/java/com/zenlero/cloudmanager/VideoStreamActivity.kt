package com.zenlero.cloudmanager

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.BottomMenuSimpleTextAdapter
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.PlaybackType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.requestPermissions
import com.zenlero.cloudmanager.utils.savePicture
import com.zenlero.cloudmanager.utils.sharePicture
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.TimerTask

class VideoStreamActivity : AppCompatActivity(),
        ZLDisConnect,
        ZLIDVRHeartBeat {

    val TAG = VideoStreamActivity::class.qualifiedName

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL
    }

    /**
     * The setter acts only on a real change, so assigning the same state again keeps the archive
     * filter and selection. The field is written last, so every check above still sees the old
     * state.
     */
    var state: SplitterState = SplitterState.LIVE_MULTI
        set (value) {
                if (value != state) {
                    if (value == SplitterState.LIVE_MULTI) {
                        // A manual PTZ dialog belongs to one channel, so returning to the
                        // multi-channel grid drops it.
                        if (currentDialogType == CurrentDialog.PTZ_MANUAL) {
                            currentDialogType = CurrentDialog.NONE
                        }
                    }
                    if (value == SplitterState.ARCHIVE) {
                        // Entering ARCHIVE clears the filter as well as the selection, and the
                        // filter must already exist because of the non-null assertion. Any other
                        // change clears only the selection.
                        ArchiveListModel.getInstance(baseContext).filter!!.reset()
                        ArchiveListModel.getInstance(baseContext).resetArchiveSelect()
                    } else {
                        ArchiveListModel.getInstance(baseContext).resetArchiveSelect()
                    }
                    field = value
                }
        }

    internal lateinit var currentItem: TreeItem
    internal var currentFolder: TreeItem? = null
    private var rootItem: TreeItem? = null
    internal var currentChannelsPerScreen = 1
    var startChannel = 0
    private var lastIndex = 0
    internal var devIndex = 0
    var isPTZenabled = false
        set(value) {
            field = value
            findViewById<AppCompatImageView>(R.id.ptz_button).isSelected = field
            currentFragment.setPtzMode(field)
            //  in simple PTZ mode the on-screen controls follow the orientation
            if (AppSettings.getInstance(this).ptzSimpleMode) {
                if (field) {
                    // The visibility changes are posted to the UI thread, so the setter may be
                    // called from another thread for this part.
                    runOnUiThread {
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.GONE
                        } else {
                            findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.VISIBLE
                        }
                    }
                } else {
                    runOnUiThread {
                        findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.GONE
                    }
                }
            }
        }
    var isSoundOn = false
    private var isSpeedUp = false
    private var isIntercomOn = false
    var skipRestartOnce = false
    var isInRecState = false
    var currentMinPos = 0
    var currentPlaybackState : PlaybackType = PlaybackType.REGULAR_AND_MOTION // set filter to regular + motion by default

    /**
     * The map is keyed by the channel index used by selectedChild and the splitter view index.
     */
    var devInterfaces: MutableMap<Int, IDevice> = HashMap()
    var devices =
            Collections.synchronizedList(ArrayList<DeviceItem>())
    var batteryIndicatorItem: MenuItem? = null
    var cloudPlaybackItem: MenuItem? = null
    var pageIndicators: List<ImageView> = ArrayList()
    /**
     * These are the time bar scales in minutes: 180 (three hours), 60 and 30.
     */
    val minutesOnScreen = intArrayOf(60 * 3, 60, 30);
    /**
     * This is 5 seconds, in milliseconds.
     */
    private val LANDSCAPE_MENU_HIDEOUT_TIMEOUT = 5 * 1000
    private var activityBackground = false
    private var recFileName = ""
    var currentTime = Date().time
    private var isLandscapeMode = false
    private var gestureDetector : GestureDetector? = null
    private var gestureDetectorTap : GestureDetector? = null
    private var currentDialog : Dialog? = null
    private var popupMenu : PopupMenu ? = null
    private var archiveLoaded = false

    private var currentDialogType : CurrentDialog = CurrentDialog.NONE
    var playbackPreviewImageAdapter : PlaybackPreviewImageAdapter ? = null
    private var selectedSnapshotItem : PlaybackPreviewImageAdapter.PlaybackPreviewImageItem ? = null
    private var notificationHideoutTimer : TimerTask? = null
    private var landscapeHideoutTimer : TimerTask? = null
    private var refreshTimerTask : TimerTask? = null
    private var intentResultIsSet = false
    private var bottomSnapshotsSheetMenu : RecyclerView? = null
    private var bottomActiveChannelSheetMenu : RecyclerView? = null
    private var bottomActiveChannelSheetAdapter : BottomMenuSimpleTextAdapter? = null
    private var bottomActiveChannelSheetDialog : BottomSheetDialog? = null
    private var bottomSnapshotsSheetAdapter : BottomMenuAdapter? = null
    private lateinit var bottomSnapshotsSheetDialog : BottomSheetDialog
    private var bottomSnapshotsSheetMenuList = java.util.ArrayList<BottomMenuAdapter.MenuItem>()
    private val localTimeGetter: TimeBarView.CurrentTimeGetter = object : TimeBarView.CurrentTimeGetter {
        override fun getTimeShift() : Long {
            val selectedDevice = currentFragment.selectedChild
            var device = if (selectedDevice >= 0) { devInterfaces[selectedDevice] } else null
            val userDeviceTimeShift = device?.userDeviceTimeShift
            //  local timezone offset in seconds
            val timeZone = Calendar.getInstance().timeZone
            // The offset is converted from milliseconds to seconds, with daylight saving added
            // while it is in effect. For example, rawOffset 7200000 plus dstSavings 3600000 gives
            // 10800.
            val localShift = if (timeZone.inDaylightTime(Date())) { (timeZone.rawOffset + timeZone.dstSavings) / 1000L } else { timeZone.rawOffset / 1000L }
            // The selected device's own shift wins. Without a selected device (selectedChild is
            // -1), a cloud item falls back to its timezone minus the local offset, and anything
            // else gets 0.
            return userDeviceTimeShift ?: if (currentItem is CloudDeviceItem) { getTimezoneShift(currentItem as CloudDeviceItem) - localShift } else { 0 }
        }
        override fun getCurrentTime() : Long {
            val selectedDevice = currentFragment.selectedChild
            var device = if (selectedDevice >= 0) { devInterfaces[selectedDevice] } else null
            val deviceTime = device?.currentTime
            //  local timezone offset in seconds
            val timeZone = Calendar.getInstance().timeZone
            val localShift = if (timeZone.inDaylightTime(Date())) { (timeZone.rawOffset + timeZone.dstSavings) / 1000L } else { timeZone.rawOffset / 1000L }
            // This is device-local time in seconds: the current epoch seconds shifted by the
            // device zone, with the phone's own zone removed.
            return deviceTime ?: if (currentItem is CloudDeviceItem) { (Date().time / 1000L) + getTimezoneShift(currentItem as CloudDeviceItem) - localShift } else { 0 }
        }
    }
    private val cloudTimeGetter: TimeBarView.CurrentTimeGetter = object : TimeBarView.CurrentTimeGetter {
        override fun getTimeShift() : Long {
            // With no channel selected, both values are 0 and cloudDevArchive is not touched. A
            // selected channel requires cloudDevArchive to be initialised first.
            return (if (currentFragment.selectedChild >= 0) { cloudDevArchive.userDeviceTimeShift } else null) ?: 0
        }
        override fun getCurrentTime() : Long {
            return (if (currentFragment.selectedChild >= 0) { cloudDevArchive.currentTime } else null) ?: 0
        }
    }

    lateinit var cloudDevArchive : DeviceVirtual

    var currentFragment = SplitterFragment()

    private val customTouchEvent =         object : SplitterLayout.CustomTouchEvent {
        // A non-negative index opens that device alone in LIVE at the preferred quality. A
        // negative index returns to the grid with high quality off and clears the selection.
        override fun onDouble(index: Int, viewIndex : Int) {
            //    hard call of double tap event
            val activity = this@VideoStreamActivity
            activity.runOnUiThread {
                val preferHighQuality = if (index >= 0) { AppSettings.getInstance(activity).preferHighQuality } else { false }
                val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                timeBarView.setLiveMode(true)

                if (index >= 0) {
                        devInterfaces[index]?.setQuality(preferHighQuality)
                        devInterfaces[index]?.play(preferHighQuality)

                    // Assigning the state goes through the setter, which also resets the archive
                    // selection.
                    activity.state = SplitterState.LIVE
                    val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                    timeBarView.setLiveMode(false)
                } else {
                    devInterfaces[viewIndex]?.setQuality(preferHighQuality)
                    devInterfaces[viewIndex]?.play(preferHighQuality)

                    activity.state = SplitterState.LIVE_MULTI
                    val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                    timeBarView.setLiveMode(true)

                    // -1 means no channel is selected; the time getters and onTouch rely on this.
                    currentFragment.selectedChild = -1
                    currentFragment.update()
                }

                if (activity.isLandscapeMode)
                    activity.showLandscapeMenu()

                activity.showFishEyeIfNeed()
            }
        }
        override fun onTap() {
            if (isLandscapeMode) {
                // The first tap in landscape only restores fullscreen. Later taps toggle the
                // control block. Any flag value other than exactly FULLSCREEN counts as not
                // fullscreen.
                if (window.decorView.systemUiVisibility != View.SYSTEM_UI_FLAG_FULLSCREEN) {
                    window.decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
                } else {
                    if (findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE) {
                        hideLandscapeMenu()
                    } else {
                        showLandscapeMenu()
                    }
                }
            }
        }
        override fun onTouch(ev: MotionEvent) : Boolean {
            // Touches go to the selected channel, or to channel 0 when none is selected. They are
            // reported as unhandled when that device has no entry.
            val i = if (currentFragment.selectedChild >= 0) { currentFragment.selectedChild } else { 0 }
            val view = devInterfaces[i]?.getView()
            return view?.onTouchEvent(ev) ?: false
        }
    }

    private val splitterListener : SplitterLayout.OnSplitterListener = VideoStreamActivitySplitterListener(this) ;

    private var snapshotsMenuClickListener = object : BottomMenuAdapter.OnMenuClickedListener {
        override fun onMenuClicked(uniqueID: Int) {
            //  'share snapshot' or 'save snapshot'
            val activity = this@VideoStreamActivity
            // 11 shares and 12 saves the selected snapshot. These values must equal the IDs given
            // to the sheet's menu items.
            when (uniqueID) {
                11 -> {
                    if (selectedSnapshotItem != null) {
                        val permissionsSet = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        // Without write permission, this call only asks for it; nothing is shared
                        // or saved here.
                        if (!hasPermission(permissionsSet, activity)) {
                            requestPermissions(
                                permissionsSet,
                                activity,
                                0
                            )
                        } else {
                            sharePicture(activity, playbackPreviewImageAdapter?.getBitmap(selectedSnapshotItem))
                        }
                    }
                }
                12 -> {
                    if (selectedSnapshotItem != null) {
                        val permissionsSet = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        if (!hasPermission(permissionsSet, activity)) {
                            requestPermissions(
                                permissionsSet,
                                activity,
                                0)
                        } else {
                            val path = savePicture(activity, selectedSnapshotItem?.imgPath ?: "", playbackPreviewImageAdapter?.getBitmap(selectedSnapshotItem))
                            // An empty path from savePicture means nothing was saved, so no
                            // notification is shown.
                            if (path.length > 0) {
                                showNotification(getString(R.string.common_messages_photos_make_snapshot_success)) {
                                    //  open the saved snapshot
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.setDataAndType(Uri.parse(path), "image/*")
                                    // The read grant lets the receiving viewer open the saved
                                    // file.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    activity.startActivity(intent)
                                }
                            }
                        }
                    }
                }
                else -> {

                }
            }

            // The sheet closes after every click, including unknown IDs and permission requests.
            bottomSnapshotsSheetDialog.dismiss()
        }
    }

    /**
     * The weak reference keeps a pending timer from holding a finished activity. The refresh runs
     * on the timer thread and is skipped while the activity is in the background.
     */
    internal class RefreshTimerTask(mainActivity : VideoStreamActivity) : TimerTask() {
        private val mainActivityReference : WeakReference<VideoStreamActivity> = WeakReference(mainActivity)

        override fun run() {
            val mainActivity = mainActivityReference.get()
            if (mainActivity != null && !mainActivity.activityBackground) {
                mainActivity.getNVRList(true)
            }
        }
    }

    /**
     * The action f runs on the UI thread, only while the activity is alive and in the foreground,
     * and only if the notification layout is found.
     */
    internal class AutoHideTimerTask(mainActivity : VideoStreamActivity, val f : (mainActivity : VideoStreamActivity) -> Unit) : TimerTask() {
        private val mainActivityReference: WeakReference<VideoStreamActivity> =
            WeakReference(mainActivity)

        override fun run() {
            val mainActivity = mainActivityReference.get()
            if (mainActivity != null && !mainActivity.activityBackground) {
                val notificationLayout =
                    mainActivity.findViewById<ConstraintLayout>(R.id.notification_layout)
                mainActivity.runOnUiThread {
                    notificationLayout?.let {
                        f(mainActivity)
                    }
                }
            }
        }
    }
}
