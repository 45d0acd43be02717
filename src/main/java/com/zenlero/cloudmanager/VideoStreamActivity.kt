package com.zenlero.cloudmanager

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.jagles.connect.JAConnector
import com.app.jagles.view.JAGLDisplay
import com.example.glsurfaceviewdemo.OpenGLSurfaceView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.sdk.funsdk.funvideo.FunVideoView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import com.tuya.smart.camera.ipccamerasdk.monitor.Monitor
import com.valbevan.mobilelogic.LOGIC_INIT_PARAM
import com.valbevan.mobilelogic.Logic
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.UpdateDeviceInfoRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.BottomMenuSimpleTextAdapter
import com.zenlero.cloudmanager.adapters.CloudPlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.adapters.TuyaPlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceRS
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceVSS
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.FishEyeTypes
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devices.PlaybackType
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devices.isSupportedSdk
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AnimationDirection
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.QRCodeCreator
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.utils.RightSwipeGestureListener
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.getPicturesFolder
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.isPointInView
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.requestPermissions
import com.zenlero.cloudmanager.utils.savePicture
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.setTintColorListCompat
import com.zenlero.cloudmanager.utils.sharePicture
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.zenlero.cloudmanager.views.ZenleroGLSurfaceView
import com.zenlero.firmware.FirmwareUtils
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlin.concurrent.timerTask
import kotlin.math.min
import org.jetbrains.anko.doAsync

/**
 * Holds the playback and audio state properties, the dialog and popup tracking,
 * and the splitter state, whose setter works out device flags and applies them
 * on the UI thread.
 *
 * Shows live and archive video for tree items in a split grid. It also takes the SDK's disconnect
 * and heartbeat callbacks.
 *
 * Handles the player's control buttons; each action checks the current SplitterState and the
 * selected channel before touching a device.
 *
 * Activity that shows a device-tree item in a SplitterFragment grid and also receives the SDK
 * disconnect and heartbeat callbacks.
 */
@SuppressLint("SimpleDateFormat", "WrongConstant", "UseSwitchCompatOrMaterialCode")
class VideoStreamActivity : AppCompatActivity(),
        ZLDisConnect,
        ZLIDVRHeartBeat {
    /**
     * Tag for the Log.e calls of this class; only loadArchive logs under its own "ARCHIVE" tag
     * instead.
     */
    val TAG = VideoStreamActivity::class.qualifiedName

    /**
     * applyState chooses which controls are enabled from this value. The state must be set before
     * applyState reads it.
     *
     * Playback mode of the split view. It starts as DISABLED in onCreate.
     * Player modes: all channels live, one channel live, one channel in archive playback, or
     * controls inactive.
     */
    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        /**
         * DISABLED also covers the time before a grid is connected and the whole length of an
         * archive download started by startDownloadingArchive. During a download applyState keeps
         * the rec button selected and enabled while hover_view is visible, and onRecClick in this
         * state opens the cancel dialog instead of recording.
         */
        DISABLED
    }

    /**
     * Tells applyConfiguration which dialog to rebuild after a rotation. Only PTZ_MANUAL is shown
     * again there; a dialog tracked as NONE is dismissed and not reopened. showPTZDialog is the
     * only place that sets PTZ_MANUAL, and its dismiss listener and setCurrentDialog put it back
     * to NONE.
     */
    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL
    }

    /**
     * Set in onCreate from the "device" extra and then, if present, from the "intent_view_name"
     * extra, so the second wins when both are passed. It is lateinit, and state is first assigned
     * in onCreate before the extras are read, so the state setter and the SDK part of applyState
     * read it inside try blocks.
     */
    internal lateinit var currentItem: TreeItem

    /**
     * Only assigned when the intent carries "current_folder_name"; its only use here is computing
     * devIndex. Being lateinit, reading it when that extra was missing throws.
     */
    lateinit var currentFolder: TreeItem

    /**
     * The device tree loaded from AppSettings in onCreate, where the !! fails at once if settings
     * hold none. initDevice and askUserWifiKitChannels resolve currentItem through findChild on
     * this tree and cast the result to the expected subclass before reading channels, cameras or
     * devices from it.
     */
    private lateinit var rootItem: TreeItem

    /**
     * One of 1, 2, 4, 6, 9, 16 or 32 when set from the dialog.
     *
     * Together with startChannel, this picks the page of channels that a single device shows:
     * channels startChannel until startChannel + currentChannelsPerScreen.
     */
    internal var currentChannelsPerScreen = 1

    /**
     * First channel of the page that a single device shows. initDevice builds slots for channels
     * startChannel until startChannel + currentChannelsPerScreen, capped at the channel count, and
     * createGrid highlights page startChannel / currentChannelsPerScreen; for example 8 / 4 lights
     * the third dot, index 2.
     */
    var startChannel = 0

    /**
     * Slot index most recently used by recording, sound, intercom or speed. stopRec stops
     * recording on this slot rather than on the current selection, so a recording still stops on
     * the device that started it after the user selects another tile.
     */
    private var lastIndex = 0

    /**
     * Position of currentItem inside currentFolder, taken from getItemIndex; it stays 0 when no
     * folder extra is given.
     */
    internal var devIndex = 0

    /**
     * The setter updates ptz_button and the fragment's PTZ mode on the calling thread and posts
     * only the panel visibility to the UI thread. With ptzSimpleMode off it leaves both panels as
     * they are, and applyConfiguration hides them in that case. setFishEyeType assigns false on
     * every fisheye change.
     */
    var isPTZenabled = false
        set(value) {
            field = value
            findViewById<AppCompatImageView>(R.id.ptz_button).isSelected = field
            currentFragment.setPtzMode(field)
            //  in simple PTZ mode the on-screen controls follow the orientation
            if (AppSettings.getInstance(this).ptzSimpleMode) {
                if (field) {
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

    /**
     * Mirrors the selected state of sound_button. applyState forces it false on LIVE and ARCHIVE,
     * and playArchive passes it back to switchSound after a new player starts, so the new source
     * gets the same audio setting as the old one.
     */
    var isSoundOn = false

    /**
     * True while speedUp has set 8x playback. applyState calls speedUp(false) when the grid goes
     * to LIVE_MULTI or LIVE, and the speed button toggles it only in ARCHIVE.
     */
    private var isSpeedUp = false

    /**
     * True while the microphone is sending. Entering LIVE_MULTI or ARCHIVE turns it off through
     * switchIntercom(false); on DeviceFUN devices the push-to-talk switches keep it and isSoundOn
     * opposite to each other.
     */
    private var isIntercomOn = false

    /**
     * onActivityResult sets it for result 28, when it also starts archive playback from the
     * returned time; onRestart skips initDeviceTimes once while it is set and clears it on every
     * call, set or not.
     */
    var skipRestartOnce = false

    /**
     * True between doLiveRec and stopRec. applyState stops an ongoing recording on LIVE_MULTI and
     * ARCHIVE, and onPause stops it when the activity is finishing, so a recording never outlives
     * single-tile live view or the activity.
     */
    var isInRecState = false

    /**
     * Index into minutesOnScreen, 0 to 2, stepped by onZoomButtonClick and wrapped back to 0;
     * setTimelineButtonsEnabled(false) resets it to 0, the 180-minute scale, along with the zoom
     * icon.
     */
    var currentMinPos = 0

    /**
     * Archive filter of the selected slot. switchPlaybackType cycles it through
     * REGULAR_AND_MOTION, MOTION_ONLY and ALARM_ONLY; applyState resets it on LIVE_MULTI and in
     * LIVE copies it to the selected IDevice and to cloudDevArchive before archive marks are
     * loaded.
     */
    var currentPlaybackState : PlaybackType = PlaybackType.REGULAR_AND_MOTION // set filter to regular + motion by default

    /**
     * The map is keyed by the channel index used by selectedChild and the splitter view index.
     *
     * Keyed by slot index; guarded by its own monitor while entries are created.
     */
    var devInterfaces: MutableMap<Int, IDevice> = HashMap()

    /**
     * One DeviceItem per grid slot, in display order, rebuilt by initDevice; entry i belongs to
     * view i of the fragment and to key i in devInterfaces. The list is synchronized for single
     * calls, but rebuilding and walking it are wrapped in synchronized(devices), because iterating
     * a synchronized list is not atomic on its own.
     */
    var devices =
            Collections.synchronizedList(ArrayList<DeviceItem>())

    /**
     * Found in onCreateOptionsMenu, so it is null until the menu exists;
     * showBatteryIndicatorIfNeeded shows it only for battery-powered ITuyaInterface devices and
     * recolors its icon with each battery update.
     */
    var batteryIndicatorItem: MenuItem? = null

    /* ==================== snapshot bar ========================== */
    var cloudPlaybackItem: MenuItem? = null

    /**
     * The ten page dots, added in order in onCreate. setPages shows at most ten pages,
     * setCurrentPageIndicator highlights one by index, and applyState copies the first dot's
     * visibility onto pages_block, so the block hides whenever no page is shown.
     */
    private var pageIndicators: MutableList<ImageView> = ArrayList()

    /**
     * These are the time bar scales in minutes: 180 (three hours), 60 and 30.
     */
    // Time bar zoom levels, cycled by the zoom button
    val minutesOnScreen = intArrayOf(60 * 3, 60, 30);

    /**
     * Milliseconds before the landscape controls fade out and before an in-app notification slides
     * away: 5 * 1000 = 5000. getHideoutTimer and showNotification both schedule with it, so
     * changing it changes both.
     */
    private val LANDSCAPE_MENU_HIDEOUT_TIMEOUT = 5 * 1000

    /**
     * True from onPause to onResume. RefreshTimerTask, AutoHideTimerTask and the next-refresh task
     * in refreshTimer check it, so no UI work starts from a timer while the activity is in the
     * background.
     */
    private var activityBackground = false

    /**
     * Path of the clip being written, either by live recording or by an archive download. stopRec
     * scans and opens it, and the cancel button in showCancelDialog deletes whatever path it holds
     * at that moment.
     */
    var recFileName: String = ""

    /**
     * Epoch milliseconds of the time last shown in the labels; updateTime keeps the previous value
     * for 0 or negative input. The calendar dialog and the archive-duration dialog both start from
     * it.
     */
    var currentTime = Date().time

    /**
     * True while the controls live in the landscape containers. onCreate and applyConfiguration
     * set it; touch handling, dialog dismiss listeners and the landscape menu timers test it
     * before touching fullscreen flags.
     */
    var isLandscapeMode = false

    /**
     * Right-swipe detector. dispatchTouchEvent feeds it only touches inside controls_block that
     * miss the time bar, so dragging the time bar never closes the activity, while a right swipe
     * elsewhere on the controls does.
     */
    private var gestureDetector : GestureDetector? = null

    /**
     * Single-tap detector used only while an error block is visible; a tap rebuilds the grid
     * through initDeviceTimes, which makes the error screen act as a retry button.
     */
    private var gestureDetectorTap : GestureDetector? = null

    /**
     * The dialog that applyConfiguration closes on rotation, and reopens when currentDialogType is
     * PTZ_MANUAL. The dialogs clear it in their dismiss listeners, so a non-null value means one
     * is open.
     */
    private var currentDialog : Dialog? = null

    /**
     * Kept so applyConfiguration can dismiss the menu on rotation and showFishEyeMenuIfNeed can
     * reach its fisheye item while it is open.
     */
    private var popupMenu : PopupMenu ? = null

    /**
     * Lets loadArchive(false) skip a repeat load. initDevice and LIVE_MULTI clear it, and
     * loadArchive clears it again when the selected slot has no IDevice, so a later call retries
     * instead of staying marked as loaded.
     */
    private var archiveLoaded = false

    private var currentDialogType : CurrentDialog = CurrentDialog.NONE

    // Playback preview images
    var playbackPreviewImageAdapter : PlaybackPreviewImageAdapter ? = null

    /**
     * Preview image that was long-pressed last; the save and share entries of the bottom sheet
     * both act on it, and nothing happens while it is null.
     */
    private var selectedSnapshotItem : PlaybackPreviewImageAdapter.PlaybackPreviewImageItem ? = null

    /**
     * Pending hide task of the in-app notification; cancelling it also cancels its Timer through
     * the cancel override in showNotification, so the thread ends too.
     */
    private var notificationHideoutTimer : TimerTask? = null

    /**
     * Pending fade-out of the landscape controls from getHideoutTimer; every restart cancels the
     * old task first, which also ends its Timer thread.
     */
    private var landscapeHideoutTimer : TimerTask? = null

    /**
     * Next preview-strip refresh scheduled by refreshTimer. onPause and closeActivity cancel it,
     * and onResume restarts the cycle only when it is non-null, that is, once a preview strip has
     * been loaded at least once.
     */
    private var refreshTimerTask : TimerTask? = null

    /**
     * Set by saveDevice right after it sets result 1, so backPressed and onBackPressed do not
     * overwrite that result with 8 when the user leaves.
     */
    private var intentResultIsSet = false

    /**
     * RecyclerView of the save/send sheet, taken from the inflated layout in
     * initBottomSnapshotsSheetMenu.
     */
    private var bottomSnapshotsSheetMenu : RecyclerView? = null

    /**
     * RecyclerView of the channel chooser sheet, set up in initActiveChannelBottomDialog.
     */
    private var bottomActiveChannelSheetMenu : RecyclerView? = null

    /**
     * Created in initActiveChannelBottomDialog during onCreate and refilled by
     * showChooseChannelDialog each time the chooser opens.
     */
    private lateinit var bottomActiveChannelSheetAdapter: BottomMenuSimpleTextAdapter

    private lateinit var bottomActiveChannelSheetDialog: BottomSheetDialog

    private lateinit var bottomSnapshotsSheetAdapter: BottomMenuAdapter

    /* ==================== bottom snapshots sheet dialog ========================== */
    private lateinit var bottomSnapshotsSheetDialog : BottomSheetDialog

    /**
     * Filled once in initBottomSnapshotsSheetMenu with Save (id 12) and Send (id 11);
     * snapshotsMenuClickListener switches on those ids, so the two places must agree.
     */
    private var bottomSnapshotsSheetMenuList = java.util.ArrayList<BottomMenuAdapter.MenuItem>()

    /**
     * Time source of the time bar while device playback is shown. Both methods take the selected
     * slot's IDevice value first; with no selection or a null value a CloudDeviceItem falls back
     * to its own zone offset minus the phone's, and anything else to 0.
     */
    private val localTimeGetter: TimeBarView.CurrentTimeGetter = object : TimeBarView.CurrentTimeGetter {
        override fun getTimeShift() : Long {
            val selectedDevice = currentFragment.selectedChild
            var device = if (selectedDevice >= 0) { devInterfaces[selectedDevice] } else null
            val userDeviceTimeShift = device?.userDeviceTimeShift
            //  local timezone offset in seconds
            val timeZone = Calendar.getInstance().timeZone
            // Phone offset in seconds, DST included when in effect now. Example: a zone with
            // rawOffset 3,600,000 ms and 3,600,000 ms of DST gives 7200 s in summer and 3600 s in
            // winter.
            val localShift = if (timeZone.inDaylightTime(Date())) { (timeZone.rawOffset + timeZone.dstSavings) / 1000L } else { timeZone.rawOffset / 1000L }
            // Example of the cloud fallback: a device zone at +10800 s and the phone at +7200 s
            // give a shift of 3600 s.
            return userDeviceTimeShift ?: if (currentItem is CloudDeviceItem) { getTimezoneShift(currentItem as CloudDeviceItem) - localShift } else { 0 }
        }
        override fun getCurrentTime() : Long {
            val selectedDevice = currentFragment.selectedChild
            var device = if (selectedDevice >= 0) { devInterfaces[selectedDevice] } else null
            val deviceTime = device?.getCurrentTime()
            //  local timezone offset in seconds
            val timeZone = Calendar.getInstance().timeZone
            val localShift = if (timeZone.inDaylightTime(Date())) { (timeZone.rawOffset + timeZone.dstSavings) / 1000L } else { timeZone.rawOffset / 1000L }
            // Cloud fallback: the current epoch second plus the same zone difference, so with the
            // numbers above an epoch second of 1,000,000 becomes 1,003,600.
            return deviceTime ?: if (currentItem is CloudDeviceItem) { (Date().time / 1000L) + getTimezoneShift(currentItem as CloudDeviceItem) - localShift } else { 0 }
        }
    }

    /**
     * Installed by showCloudFragment while cloudDevArchive plays and swapped back to
     * localTimeGetter in hideCloudFragment. It reads cloudDevArchive only when a slot is selected
     * and returns 0 otherwise or when the value is null.
     */
    private val cloudTimeGetter: TimeBarView.CurrentTimeGetter = object : TimeBarView.CurrentTimeGetter {
        override fun getTimeShift() : Long {
            return (if (currentFragment.selectedChild >= 0) { cloudDevArchive.userDeviceTimeShift } else null) ?: 0
        }
        override fun getCurrentTime() : Long {
            return (if (currentFragment.selectedChild >= 0) { cloudDevArchive.getCurrentTime() } else null) ?: 0
        }
    }

    /**
     * Player for cloud archive, created by initCloudFragment on the fragment's cloud texture. As a
     * lateinit, any use before that throws; pauseAll catches such exceptions and logs them.
     */
    lateinit var cloudDevArchive : DeviceVirtual

    // Splittable grid
    // Fragments
    var currentFragment = SplitterFragment()

    /**
     * Touch callbacks for SplitterLayout: a double tap switches between one tile and the grid, a
     * single tap toggles the landscape controls, and raw touches go to the view of a tile.
     */
    val customTouchEvent =         object : SplitterLayout.CustomTouchEvent {
        // index >= 0 zooms into that tile: it plays at the preferred quality, the state becomes
        // LIVE and the time bar leaves live mode. A negative index returns to the grid: tile
        // viewIndex plays with high quality off, the state becomes LIVE_MULTI, the time bar stays
        // live and the selection is cleared.
        override fun onDouble(index: Int, viewIndex : Int) {
            //    hard call of double tap event
            val activity = this@VideoStreamActivity
            activity.runOnUiThread {
                val preferHighQuality = if (index >= 0) { AppSettings.getInstance(activity).preferHighQuality } else { false }
                val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                // Set live first; only the single-tile branch below turns live mode off again.
                timeBarView.setLiveMode(true)

                if (index >= 0) {
                        devInterfaces[index]?.setQuality(preferHighQuality)
                        devInterfaces[index]?.play(preferHighQuality)

                    activity.state = SplitterState.LIVE
                    val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                    timeBarView.setLiveMode(false)
                } else {
                    devInterfaces[viewIndex]?.setQuality(preferHighQuality)
                    devInterfaces[viewIndex]?.play(preferHighQuality)

                    activity.state = SplitterState.LIVE_MULTI
                    val timeBarView = activity.findViewById<TimeBarView>(R.id.timeBarView)
                    timeBarView.setLiveMode(true)

                    // -1 is the no-selection value; most controls test selectedChild >= 0 before
                    // acting on a device.
                    currentFragment.selectedChild = -1
                    currentFragment.update()
                }

                // The landscape controls are shown after the state change, so they pick the full
                // or compact layout for the new state.
                if (activity.isLandscapeMode)
                    activity.showLandscapeMenu()

                activity.showFishEyeIfNeed()
            }
        }
        // Only does something in landscape. If the decor flags are not exactly
        // SYSTEM_UI_FLAG_FULLSCREEN, for example after the system bars came back, the tap restores
        // fullscreen and nothing else; otherwise it toggles the landscape controls.
        override fun onTap() {
            if (isLandscapeMode) {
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
        // Forwards raw touches to the view of the selected slot, or of slot 0 when nothing is
        // selected; returns false when that slot has no IDevice or no view.
        override fun onTouch(ev: MotionEvent) : Boolean {
            val i = if (currentFragment.selectedChild >= 0) { currentFragment.selectedChild } else { 0 }
            val view = devInterfaces[i]?.getView()
            return view?.onTouchEvent(ev) ?: false
        }
    }

    /**
     * Splitter callbacks are handled by VideoStreamActivitySplitterListener, constructed with this
     * activity.
     */
    val splitterListener : SplitterLayout.OnSplitterListener = VideoStreamActivitySplitterListener(this) ;

    private var snapshotsMenuClickListener = object : BottomMenuAdapter.OnMenuClickedListener {
        // 11 shares and 12 saves the bitmap of selectedSnapshotItem. Without storage permission
        // the listener only asks for it with request code 0 and goes no further, so the user picks
        // the entry again once permission is granted.
        override fun onMenuClicked(uniqueID: Int) {
            //  'share snapshot' or 'save snapshot'
            val activity = this@VideoStreamActivity
            when (uniqueID) {
                11 -> {
                    if (selectedSnapshotItem != null) {
                        val permissionsSet = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        if (!hasPermission(permissionsSet, activity)) {
                            requestPermissions(
                                permissionsSet,
                                activity,
                                0
                            )
                        } else {
                            sharePicture(activity, playbackPreviewImageAdapter?.getBitmap(selectedSnapshotItem!!))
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
                            val path = savePicture(activity, selectedSnapshotItem?.imgPath ?: "", playbackPreviewImageAdapter?.getBitmap(selectedSnapshotItem!!))
                            // A non-empty path gets the success banner; tapping the banner opens
                            // the saved image through the FileProvider authority packageName +
                            // ".provider", with read access granted to the viewer.
                            if (path.length > 0) {
                                showNotification(getString(R.string.common_messages_photos_make_snapshot_success)) {
                                    //  open the saved snapshot
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.setDataAndType(FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(path)), "image/*")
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

            // The sheet closes after every choice, including a permission request or an unknown
            // id.
            bottomSnapshotsSheetDialog.dismiss()
        }
    }

    /**
     * Holds the activity through a WeakReference, so a pending task does not keep a closed
     * activity in memory; it runs refreshTimer only if the activity still exists and is in the
     * foreground.
     */
    internal class RefreshTimerTask(mainActivity : VideoStreamActivity) : TimerTask() {
        private val mainActivityReference : WeakReference<VideoStreamActivity> = WeakReference(mainActivity)

        override fun run() {
            val mainActivity = mainActivityReference.get()
            if (mainActivity != null && !mainActivity.activityBackground) {
                mainActivity.refreshTimer()
            }
        }
    }

    /**
     * Same weak-reference guard as RefreshTimerTask. It runs f with the activity on the UI thread,
     * and only when notification_layout is found in the current layout.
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

    /**
     * Every assignment, even of the current value, recomputes three flags from currentItem and
     * reruns applyState. The virtual flag is set for a DeviceItem whose sdkType is VIRTUAL, HH,
     * DAHUA or IMOU; the Tuya flag for any TuyaDeviceItem; the intercom flag for a TuyaDeviceItem
     * whose deviceType is INTERCOM.
     */
    var state: SplitterState = SplitterState.LIVE_MULTI
        set(s) {
            field = s
            var isIntercom = false
            var isTuya = false
            var isVirtual = false
            try {
                val item = currentItem
                if (item is DeviceItem) {
                    val virtual = SdkType.VIRTUAL
                    val hh = SdkType.HH
                    val dahua = SdkType.DAHUA
                    val imou = SdkType.IMOU
                    if ((item.sdkType == virtual.type) ||
                            (item.sdkType == hh.type) ||
                            (item.sdkType == dahua.type) ||
                            (item.sdkType == imou.type)
                    )
                    isVirtual = true
                }

                if (item is TuyaDeviceItem) {
                    isTuya = true
                    if ((item as DeviceItem).deviceType == DeviceType.INTERCOM.type) {
                        isIntercom = true
                    }
                }
            } catch (e: Exception) {
                // currentItem may not be set yet; flags computed so far are kept
            }

            // applyState always runs on the UI thread, whatever thread assigned state.
            runOnUiThread { applyState(isIntercom, isTuya, isVirtual) }
        }

    // Enables or disables the playback controls for the current splitter state,
    // then applies the restrictions of the selected device's SDK.
    private fun applyState(isIntercomPlaying: Boolean, isTuyaPlaying: Boolean, isVirtualEnvelope: Boolean) {
        // Each branch sets the buttons it handles outright, so the outcome does not depend on the
        // previous state; the SDK checks after the when then only disable buttons or swap
        // visibility on top of it.
        when (state) {
            SplitterState.LIVE_MULTI -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = false
                // Leaving single-tile mode resets the archive filter to the default that
                // switchPlaybackType cycles from.
                currentPlaybackState = PlaybackType.REGULAR_AND_MOTION
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.hd1)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = false
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                // Recording, sound, intercom and speed belong to one tile, so they are all turned
                // off before the grid shows every tile again.
                if (isInRecState) {
                    isInRecState = false
                    stopRec()
                }
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false

                if (isSoundOn) {
                    switchSound(false)
                }
                if (isIntercomOn) {
                    switchIntercom(false)
                }
                if (isSpeedUp) {
                    speedUp(false)
                }
                // pages_block follows the first page dot, so it is visible only when setPages
                // showed at least one page.
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = pageIndicators.get(0).visibility
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
                archiveLoaded = false
                hideSnapshotBar()
                showSnapshotsButton(false)
                // The preview strip is emptied and tiles go back to 16:9; loadArchive builds a new
                // strip when a single tile is next selected.
                playbackPreviewImageAdapter?.clear()
                currentFragment.aspectRatioW16H9 = true
            }
            SplitterState.LIVE -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.hd1)
                // Quality is fixed for intercoms and TuyaDeviceItems. The button shows the
                // high-quality mark for virtual-group and Tuya devices and otherwise follows
                // preferHighQuality.
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = !(isIntercomPlaying || isTuyaPlaying)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = (
                        if(isVirtualEnvelope || isTuyaPlaying)
                            true
                        else
                            AppSettings.getInstance(this).preferHighQuality)
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = !isVirtualEnvelope && !isTuyaPlaying
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = !isVirtualEnvelope
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                isSoundOn = false
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false
                if (isSpeedUp) {
                    speedUp(false)
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                showCloudPlaybackIfNeed()
                // With a selection the filter goes to both archive sources, old marks are wiped
                // only if nothing is loaded yet, and loadArchive(false) does nothing when this
                // grid has already loaded its archive.
                val selectedChild = currentFragment.selectedChild
                if (selectedChild >= 0) {
                    devInterfaces.get(selectedChild)?.currentPlaybackType = currentPlaybackState
                    cloudDevArchive.currentPlaybackType = currentPlaybackState
                    if (!archiveLoaded) findViewById<TimeBarView>(R.id.timeBarView).cleanMap()
                    loadArchive(false)
                }
                // The intercom and door layout, doorbell audio and battery icon depend on the
                // selected device, so they are refreshed each time LIVE is entered.
                setIntercomModeIfNeed()
                enableSoundIfNeeded()
                showBatteryIndicatorIfNeeded()
            }
            SplitterState.ARCHIVE -> {
                // In ARCHIVE the quality button becomes a back-to-live button, and
                // toggleLiveQuality takes its ARCHIVE branch for it; it is disabled only for
                // intercoms.
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.backtolive1)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = !(isIntercomPlaying)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = false
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                isSoundOn = false
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = true
                if (isInRecState) {
                    isInRecState = false
                    stopRec()
                }
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false
                // The microphone is only offered in LIVE, so the intercom is turned off here;
                // speed stays as it is, since 8x only applies to archive.
                if (isIntercomOn) {
                    switchIntercom(false)
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                showCloudPlaybackIfNeed()
                if (!archiveLoaded) findViewById<TimeBarView>(R.id.timeBarView).cleanMap()
                loadArchive(false)
            }
            SplitterState.DISABLED -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                // An archive download shows hover_view and sets DISABLED; the rec button then
                // stays selected and enabled so that tapping it can open the cancel dialog.
                if (findViewById<View>(R.id.hover_view).visibility == View.VISIBLE) {
                    findViewById<AppCompatImageView>(R.id.rec_button).isSelected = true
                    findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
            }
        }
        // SDK limits layered on top of the state rules. Any exception in this block, for example
        // while currentItem is not yet set, is dropped and leaves the state rules as they are.
        try {
            val item = currentItem
            if (item is DeviceItem) {
                if (item.sdkType == SdkType.RS.type) {
                    // Fisheye on an RS item turns PTZ off; only slot 0 is checked.
                    val deviceRS = devInterfaces.get(0)
                    if (deviceRS != null && deviceRS.is_fisheye_enabled()) {
                        findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                    }
                }
                // DeviceWifiKit items have no PTZ, audio, pause or speed controls in any state.
                if (item.sdkType == SdkType.WIFIKIT.type) {
                    findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.play_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                }
                if (item.sdkType == SdkType.TUYA.type) {
                    findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                    // For a TuyaDeviceItem the filter button stays visible but disabled; when slot
                    // 0 reports channels, the channel chooser replaces it, and INVISIBLE keeps the
                    // filter button's space in the layout.
                    findViewById<AppCompatImageView>(R.id.playback_type_button).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.channel_number_button).visibility = View.GONE
                    if ((devInterfaces.get(0) as DeviceTuya).channelsCount > 0) {
                        findViewById<AppCompatImageView>(R.id.playback_type_button).visibility = View.INVISIBLE
                        findViewById<AppCompatImageView>(R.id.channel_number_button).visibility = View.VISIBLE
                    }
                }
                // ZENO items never get the microphone.
                if (item.sdkType == SdkType.ZENO.type) {
                    findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                }
            }
        } catch (e: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_stream)
        // Keeps the screen on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // check orientation
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showSnapshotsButton(false)
            findViewById<AppBarLayout>(R.id.appBarLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.controls_block).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.splitter_container).apply {
                val params = this.layoutParams
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                this.layoutParams = params
            }
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            (findViewById<ConstraintLayout>(R.id.timeline_portrait_block).parent as ViewGroup).removeView(findViewById(R.id.timeline_portrait_block))
            (findViewById<ConstraintLayout>(R.id.timeline_button_block).parent as ViewGroup).removeView(findViewById(R.id.timeline_button_block))
            (findViewById<ConstraintLayout>(R.id.bottom_button_block).parent as ViewGroup).removeView(findViewById(R.id.bottom_button_block))
            (findViewById<ConstraintLayout>(R.id.pages_block).parent as ViewGroup).removeView(findViewById(R.id.pages_block))
            (findViewById<ConstraintLayout>(R.id.fisheye_controls).parent as ViewGroup).removeView(findViewById(R.id.fisheye_controls))
            // Each block was removed from its portrait parent first, because a view can have only
            // one parent and addView throws otherwise.
            findViewById<ConstraintLayout>(R.id.landscape_timeline_block).addView(findViewById(R.id.timeline_portrait_block))
            findViewById<ConstraintLayout>(R.id.landscape_left_controls).addView(findViewById(R.id.timeline_button_block))
            findViewById<ConstraintLayout>(R.id.landscape_right_controls).addView(findViewById(R.id.bottom_button_block))
            findViewById<ConstraintLayout>(R.id.pages_block_landscape).addView(findViewById(R.id.pages_block))
            findViewById<ConstraintLayout>(R.id.fisheye_block_landscape).addView(findViewById(R.id.fisheye_controls))
            isLandscapeMode = true
            showLandscapeMenu()
            setOrientationIcons(false)
        } else {
            setOrientationIcons(true)
        }

        findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE

        // Grid size from settings; initDevice pages channels by it and createGrid counts pages
        // with it.
        currentChannelsPerScreen = AppSettings.getInstance(this).camerasPerScreen
        findViewById<AppCompatImageView>(R.id.zoom_button).setOnClickListener { onZoomButtonClick(it) }
        findViewById<AppCompatImageView>(R.id.live_quality_button).setOnClickListener { onQualityButtonClick(it) }
        findViewById<AppCompatImageView>(R.id.playback_type_button).setOnClickListener { onPlaybackTypeButtonClick(it) }
        findViewById<AppCompatImageView>(R.id.channel_number_button).setOnClickListener { onChooseChannelClick(it) }
        findViewById<AppCompatImageView>(R.id.ptz_button).setOnClickListener { onPtzButtonClick(it) }

        findViewById<AppCompatImageView>(R.id.door_button).setOnClickListener { onOpenDoorClick(it) }
        findViewById<AppCompatImageView>(R.id.landscape_calendar_button).setOnClickListener { onCalendarClickLandscape(it) }
        findViewById<AppCompatImageView>(R.id.calendar_button).setOnClickListener { onCalendarClick(it) }
        findViewById<ImageView>(R.id.landscape_3dots).setOnClickListener { onMenuDotsClick(it) }
        findViewById<AppCompatImageView>(R.id.snapshot_button).setOnClickListener { onSnapshotClick(it) }

        findViewById<AppCompatImageView>(R.id.rec_button).setOnClickListener { onRecClick(it) }

        findViewById<AppCompatImageView>(R.id.sound_button).setOnClickListener { onSoundClick(it) }

        findViewById<AppCompatImageView>(R.id.play_button).setOnClickListener { onPlayClick(it) }

        findViewById<AppCompatImageView>(R.id.mic_button).setOnClickListener { onIntercomClick(it) }

        findViewById<AppCompatImageView>(R.id.speed_button).setOnClickListener { onSpeedClick(it) }

        // The time bar reports seconds; updateTime takes milliseconds.
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentPosChangedCallback(object : TimeBarView.CurrentPosChangedCallback {
            override fun onCurrentPosChanged(datetime: Long) {
                updateTime(datetime * 1000)
            }
        })

        findViewById<TimeBarView>(R.id.timeBarView).setLoadingListener(object : TimeBarView.LoadingListener {
            override fun onLoading(isLoading: Boolean) {
                runOnUiThread {
                }
            }
        })

        // Dragging the time bar keeps the landscape controls up; releasing it restarts the hide
        // countdown.
        findViewById<TimeBarView>(R.id.timeBarView).setScrollingStateListener(object : TimeBarView.ScrollingStateListener {
            override fun onScrolling(isScrolling: Boolean) {
                if (isScrolling) {
                    stayVisibleLandscapeMenu()
                } else {
                    prolongLandscapeMenu()
                }
            }
        })

        findViewById<Button>(R.id.reconnect).setOnClickListener {
        }

        // Controls start disabled until a grid connects; this runs applyState before currentItem
        // is read from the intent below.
        state = SplitterState.DISABLED

        // Shows the current time in the labels until playback reports its own.
        updateTime(Date().time)

        findViewById<AppCompatImageView>(R.id.left_rewind).setOnClickListener { onMoveLeftClick(it) }

        findViewById<AppCompatImageView>(R.id.right_rewind).setOnClickListener { onMoveRightClick(it) }

        findViewById<ImageView>(R.id.landscape_back).setOnClickListener { onBackClick(it) }

        findViewById<ConstraintLayout>(R.id.landscape_controls_block).setOnTouchListener { v, e -> onControlsTouch(v, e) }

        findViewById<AppCompatImageView>(R.id.fisheye_type1).setOnClickListener { onSphereClick(it) }
        findViewById<AppCompatImageView>(R.id.fisheye_type2).setOnClickListener { onCylinderClick(it) }
        findViewById<AppCompatImageView>(R.id.fisheye_type3).setOnClickListener { onView2Click(it) }
        findViewById<AppCompatImageView>(R.id.fisheye_type4).setOnClickListener { onView4Click(it) }
        findViewById<AppCompatImageView>(R.id.fisheye_type5).setOnClickListener { onCylinderOutClick(it) }

        findViewById<AppCompatImageView>(R.id.landscape_archive).setOnClickListener {
            findViewById<AppCompatImageView>(R.id.ptz_button).callOnClick()
        }

        findViewById<AppCompatImageView>(R.id.snapshots_button).setOnClickListener { onSnapshotsClick(it) }

        // Binds the directional and zoom PTZ buttons for both orientations.
        initPTZButtons()

        // Exactly ten dots, so setPages can show at most ten pages.
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_1))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_2))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_3))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_4))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_5))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_6))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_7))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_8))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_9))
        pageIndicators.add(findViewById<ImageView>(R.id.indicator_page_10))

        // The !! stops the activity early if the device tree was never loaded into settings.
        rootItem = AppSettings.getInstance(this).deviceTree!!
        
        gestureDetector = GestureDetector(this, object : RightSwipeGestureListener() {
            override fun onRightSwipe() {
                runOnUiThread {
                    closeActivity()
                }
            }
        })

        gestureDetectorTap = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Only fed while an error block is visible (see dispatchTouchEvent), so a tap on the
            // error screen retries by rebuilding the grid.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                Log.e(TAG, "RECONNECT CLICKED!")
                initDeviceTimes()
                return super.onSingleTapUp(e)
            }
        })

        findViewById<TimeBarView>(R.id.timeBarView).setTimeBarClickedCallback(object : TimeBarView.TimeBarClickedCallback {
            override fun onTimebarClicked(datetime: Long) {
                this@VideoStreamActivity.runOnUiThread {
                    currentFragment.selectedChild.let { selected ->
                        if (selected >= 0) {
                            // Example: now 1,700,000,000 s and a device shift of 3600 s give a
                            // threshold of 1,700,003,599; a tap at or past it returns to live, an
                            // earlier tap plays archive from the tapped second for up to 86,400 s.
                            val curTime = Date().time / 1000
                            val gmt = devInterfaces[selected]?.userDeviceTimeShift ?: 0L

                            // within a second of the device's current time counts as live
                            if ((curTime + gmt - 1L) <= datetime) {
                                findViewById<TimeBarView>(R.id.timeBarView).setNowPosition()

                                devInterfaces[selected]?.play(AppSettings.getInstance(this@VideoStreamActivity).preferHighQuality)
                                hideCloudFragment()
                                state = SplitterState.LIVE
                            } else {
                                // Assigning only on change avoids rerunning applyState for every
                                // tap on the time bar.
                                if (state != SplitterState.ARCHIVE) {
                                    state = SplitterState.ARCHIVE
                                }
                                playArchive(datetime, datetime + 86400)
                            }
                        }
                    }
                    prolongLandscapeMenu()
                }
            }
        })

        // Both bottom sheets are built once here and only shown and hidden later.
        initBottomSnapshotsSheetMenu()
        initActiveChannelBottomDialog()

        val rvPlaybackPrevList = findViewById<RecyclerView>(R.id.playback_preview_list)
        rvPlaybackPrevList.setHasFixedSize(false)
        // reverseLayout true puts the first preview at the right end of the horizontal strip.
        rvPlaybackPrevList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true)

        // When both "device" and "intent_view_name" are present the view wins, as it is read
        // second. "current_folder_name" needs currentItem already set, because getItemIndex is
        // called with it.
        if (intent != null) {
            if (intent.hasExtra("device") == true) {
                currentItem = intent.getSerializableExtra("device") as TreeItem
            }

            if (intent.hasExtra("intent_view_name") == true) {
                currentItem = intent.getSerializableExtra("intent_view_name") as TreeItem
            }

            if (intent.hasExtra("current_folder_name") == true) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
                devIndex = currentFolder.getItemIndex(currentItem)
            }
        }
        
        // Timeline buttons start off; disabling them also resets the zoom step to 180 minutes.
        setTimelineButtonsEnabled(false)

        // Device time first; showCloudFragment and hideCloudFragment swap between this getter and
        // cloudTimeGetter.
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentTimeGetter(localTimeGetter)
    }

    private fun onZoomButtonClick(view: View) {
        // Zoom only changes outside live mode. Cycle example: currentMinPos 2 becomes 3, which
        // reaches the array size 3 and wraps to 0, so the scale goes from 30 back to 180 minutes.
        if (!findViewById<TimeBarView>(R.id.timeBarView).getIsLive()) {
            if (++currentMinPos >= minutesOnScreen.size) {
                currentMinPos = 0
            }
            findViewById<AppCompatImageView>(R.id.zoom_button).setImageResource(
                when (currentMinPos) {
                    0 -> R.drawable.timespan180step1
                    1 -> R.drawable.timespan60step1
                    else -> R.drawable.timespan30step1
                }
            )
            setOrientationIcons(!isLandscapeMode)
            findViewById<TimeBarView>(R.id.timeBarView).setMinutesOnScreen(minutesOnScreen[currentMinPos])
        }
        prolongLandscapeMenu()
    }

    private fun onQualityButtonClick(view: View) {
        runOnUiThread { toggleLiveQuality() }
        prolongLandscapeMenu()
    }

    /**
     * LIVE: restarts the selected stream with the opposite of its current quality and marks the
     * button to match. ARCHIVE: the same button returns to live at the preferred quality, leaves
     * cloud playback and sets LIVE. Without a selected slot, or in any other state, nothing
     * happens.
     */
    private fun toggleLiveQuality() {
        val item = currentFragment.selectedChild
        if (item < 0) {
            return
        }

        when (state) {
            SplitterState.LIVE -> {
                val dev = devInterfaces[item]
                val isHighQuality = dev?.getQuality() ?: false
                dev?.stop()
                dev?.play(!isHighQuality)
                findViewById<AppCompatImageView>(R.id.live_quality_button)?.isSelected = !isHighQuality
                prolongLandscapeMenu()
            }
            SplitterState.ARCHIVE -> {
                findViewById<TimeBarView>(R.id.timeBarView).setNowPosition()
                devInterfaces[item]?.play(AppSettings.getInstance(this).preferHighQuality)
                hideCloudFragment()
                state = SplitterState.LIVE
            }
            else -> {}
        }
    }

    private fun onPlaybackTypeButtonClick(view: View) {
        runOnUiThread { switchPlaybackType() }
    }

    private fun switchPlaybackType() {
        // Virtual-group devices have no archive filter, so the click is ignored for them.
        if (currentItem is DeviceItem &&
            arrayOf(SdkType.VIRTUAL.type, SdkType.HH.type, SdkType.DAHUA.type, SdkType.IMOU.type).contains((currentItem as DeviceItem).sdkType)
        ) {
            return
        }
        // The filter only changes with a selected slot; the tint refresh and menu timer at the end
        // run either way.
        val item = currentFragment.selectedChild
        if (item >= 0) {
            val dev = devInterfaces[item]

            // Cycle: all, then motion only, then alarm only, then all again; each icon shows the
            // filter now in effect. Any other PlaybackType is left unchanged.
            when (currentPlaybackState) {
                PlaybackType.REGULAR_AND_MOTION -> {
                    findViewById<AppCompatImageView>(R.id.playback_type_button).setImageResource(R.drawable.motion_playback)
                    currentPlaybackState = PlaybackType.MOTION_ONLY
                }
                PlaybackType.MOTION_ONLY -> {
                    findViewById<AppCompatImageView>(R.id.playback_type_button).setImageResource(R.drawable.alarm_playback)
                    currentPlaybackState = PlaybackType.ALARM_ONLY
                }
                PlaybackType.ALARM_ONLY -> {
                    findViewById<AppCompatImageView>(R.id.playback_type_button).setImageResource(R.drawable.all_playback)
                    currentPlaybackState = PlaybackType.REGULAR_AND_MOTION
                }
                else -> {}
            }

            // The filter goes to both the slot's device and cloudDevArchive, the time bar marks
            // are wiped, and loadArchive() forces a reload because force defaults to true.
            dev?.currentPlaybackType = currentPlaybackState
            cloudDevArchive.currentPlaybackType = currentPlaybackState
            findViewById<TimeBarView>(R.id.timeBarView).cleanMap()
            loadArchive()
        }

        setOrientationIcons(!isLandscapeMode)
        prolongLandscapeMenu()
    }

    private fun onChooseChannelClick(view: View) {
        showChooseChannelDialog()
    }

    private fun onPtzButtonClick(view: View) {
        // The PTZ manual shows on every press until the user taps the dialog, which sets
        // ptzManualIsShowed.
        if (!AppSettings.getInstance(this).ptzManualIsShowed) {
            showPTZDialog()
        }
        // Turning PTZ on first starts live play on the selected slot if it is showing archive; the
        // flip below then runs the setter.
        if (!isPTZenabled) {
            runOnUiThread { playSelectedIfNotLive() }
        }
        isPTZenabled = !isPTZenabled
        prolongLandscapeMenu()
    }

    private fun playSelectedIfNotLive() {
        val item = currentFragment.selectedChild
        if (item >= 0) {
            val dev = devInterfaces[item]
            if (dev != null && !dev.isLive()) {
                devInterfaces[item]?.play()
            }
        }
    }

    private fun onOpenDoorClick(view: View) {
        // OpenDoorSettingsListener is set on the current device before openDoor is sent; a device
        // that is not an ITuyaInterface gets the listener and no command.
        currentDev?.setSettingsListener(OpenDoorSettingsListener(this))
        (currentDev as? ITuyaInterface)?.openDoor()
    }

    private fun onCalendarClick(view: View) {
        calendarClicked()
    }

    private fun onCalendarClickLandscape(view: View) {
        calendarClicked()
    }

    private fun onMenuDotsClick(view: View) {
        // Demo accounts never get the popup; the condition below also rules out shared and
        // not-owned items.
        val toTrial = !AppSettings.getInstance(this).isDemoAccount()
        // Shared cloud devices and Tuya devices not owned by the user get no menu
        val device = currentItem is CloudDeviceItem && (currentItem as CloudDeviceItem).isShared
            ||
                currentItem is TuyaDeviceItem && !(currentItem as TuyaDeviceItem).isOwned

        if (toTrial && !device) {
            val threeDots = findViewById<ImageView>(R.id.landscape_3dots)
            showPopupMenu(threeDots)
        }
    }

    private fun onSnapshotClick(view: View) {
        val permissions = arrayOf(
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        // Request code 1000 makes onRequestPermissionsResult run doSnapshot once storage
        // permission is granted.
        if (!hasPermission(permissions, this)) {
            requestPermissions(permissions, this, 1000)
        } else {
            doSnapshot()
        }
        prolongLandscapeMenu()
    }

    private fun onRecClick(view: View) {
        // Three paths: DISABLED (a download is running) offers to cancel it; ARCHIVE on a device
        // that is neither DeviceWifiKit nor DeviceTuya asks for a clip length to download, via
        // request 1005 if permission is missing; anything else starts or stops live recording of
        // the selected slot, via request 1001.
        val item = currentFragment.selectedChild
        if (state == SplitterState.DISABLED) {
            showCancelDialog()
        } else if (state ==
            SplitterState.ARCHIVE && devInterfaces[item] !is DeviceWifiKit && devInterfaces[item] !is DeviceTuya) {
            val permissions = arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            if (!hasPermission(permissions, this)) {
                requestPermissions(permissions, this, 1005)
            } else {
                showArchiveChoosingTimeDialog()
            }
        } else {
            // A running recording is stopped whatever the selection, because stopRec uses
            // lastIndex.
            if (isInRecState) {
                stopRec()
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected =
                    false
            } else if (item >= 0) {
                val dev = devInterfaces[item]
                // Reads as (dev != null && dev.isLive()) || DeviceWifiKit || DeviceTuya, so those
                // two types are recorded even when not live.
                if (dev != null && dev.isLive() || dev is DeviceWifiKit || dev is DeviceTuya) {
                    findViewById<AppCompatImageView>(R.id.rec_button).isSelected =
                        true
                    val permissions = arrayOf(
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                    if (!hasPermission(permissions, this)) {
                        requestPermissions(permissions, this, 1001)
                    } else {
                        doLiveRec()
                    }
                }
            }
        }
    }

    private fun onSoundClick(view: View) {
        // Sound only toggles in LIVE or ARCHIVE, the states with a single selected tile.
        if (state == SplitterState.LIVE || state == SplitterState.ARCHIVE) {
            switchSound(!isSoundOn)
        }
        prolongLandscapeMenu()
    }

    private fun onPlayClick(view: View) {
        // A selected slot, or the cloud player when it is visible, toggles pause after its speed
        // drops to 1x. The icon shows the next action: pause1 while playing, play1 while paused.
        if (currentFragment.selectedChild >= 0) {
            val dev = currentDev
            if (dev != null) {
                dev.setPlaySpeed(1.0f)
                findViewById<AppCompatImageView>(R.id.speed_button).isSelected = false
                if (dev.isPaused()) {
                    dev.resume()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.pause1)
                } else {
                    dev.pause()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.play1)
                }
                setOrientationIcons(!isLandscapeMode)
            }
        }
        // In the grid, slot 0's paused flag decides whether every tile and the cloud player pause
        // or resume together.
        if (state == SplitterState.LIVE_MULTI) {
            val dev0 = devInterfaces[0]
            if (dev0 != null) {
                if (dev0.isPaused()) {
                    pauseAll(false)
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.pause1)
                } else {
                    pauseAll(true)
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.play1)
                }
                setOrientationIcons(!isLandscapeMode)
            }
        }
        prolongLandscapeMenu()
    }

    private fun onIntercomClick(view: View) {
        // The microphone is only offered in LIVE; request 1004 checks the state again when
        // permission arrives.
        if (state == SplitterState.LIVE) {
            val permissions = arrayOf(
                "android.permission.RECORD_AUDIO"
            )
            if (!hasPermission(permissions, this)) {
                requestPermissions(permissions, this, 1004)
            } else {
                switchIntercom(!isIntercomOn)
            }
        }
        prolongLandscapeMenu()
    }

    private fun onSpeedClick(view: View) {
        // 8x fast playback only exists in ARCHIVE.
        if (state == SplitterState.ARCHIVE) {
            speedUp(!isSpeedUp)
        }
        prolongLandscapeMenu()
    }

    private fun onNotificationCloseClick(view: View) {
        notificationHideoutTimer?.cancel()
        findViewById<View>(R.id.activity_notification).visibility = View.GONE
    }

    private fun onMoveLeftClick(view: View) {
        // Moves the time bar one step back; TimeBarView defines the size of a step.
        findViewById<TimeBarView>(R.id.timeBarView).move(-1)
        prolongLandscapeMenu()
    }

    private fun onMoveRightClick(view: View) {
        findViewById<TimeBarView>(R.id.timeBarView).move(1)
        prolongLandscapeMenu()
    }

    private fun onBackClick(view: View) {
        // Closes only when backPressed allows it; otherwise backPressed has already left
        // single-tile view or opened the cancel dialog.
        if (backPressed()) {
            closeActivity()
        }
        prolongLandscapeMenu()
    }

    // Forwards touches to the content block
    private fun onControlsTouch(view: View, motionEvent: MotionEvent): Boolean {
        return findViewById<ConstraintLayout>(R.id.content_block).dispatchTouchEvent(motionEvent)
    }

    /**
     * Each fisheye button toggles its type on the selected slot; see setFishEyeType.
     */
    private fun onSphereClick(view: View) {
        setFishEyeType(FishEyeTypes.Sphere)
    }

    private fun onCylinderClick(view: View) {
        setFishEyeType(FishEyeTypes.Cylinder)
    }

    private fun onView2Click(view: View) {
        setFishEyeType(FishEyeTypes.View2)
    }

    private fun onView4Click(view: View) {
        setFishEyeType(FishEyeTypes.View4)
    }

    private fun onCylinderOutClick(view: View) {
        setFishEyeType(FishEyeTypes.Cylinder_Out)
    }

    private fun onCloudClick(view: View) {
        cloudPressed()
    }

    private fun onSnapshotsClick(view: View) {
        openSnapshotsActivity()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Every call rebuilds the grid through initDeviceTimes at the end. The grid is first built
        // here rather than in onCreate, and loadArchive returns early until cloudPlaybackItem has
        // been found by this method.
        menuInflater.inflate(R.menu.video_stream_titlebar_menu, menu)
        cloudPlaybackItem = menu?.findItem(R.id.cloud_playback)
        cloudPlaybackItem?.isVisible = false
        batteryIndicatorItem = menu?.findItem(com.zenlero.pro.R.id.battery_indicator)
        batteryIndicatorItem?.isVisible = false

        batteryIndicatorItem?.isEnabled = false

        // The landscape cloud toggle starts hidden; showCloudPlaybackIfNeed shows it for cloud
        // items with a selection.
        findViewById<AppCompatImageView>(R.id.landscape_archive).visibility =
            View.GONE
        showCloudPlaybackIfNeed()
        initDeviceTimes()
        return super.onCreateOptionsMenu(menu)
    }

    fun initDeviceTimes(keepConnections: Boolean = false, animationDirection: AnimationDirection = AnimationDirection.NONE)
    {
        // Starts the spinner, then on the UI thread swaps in a fresh SplitterFragment, sliding
        // when a direction is given, and hands keepConnections to DeviceTimesReadyListener.
        // commitAllowingStateLoss lets the swap go through even after the instance state has been
        // saved, as when this runs from onRestart.
        startLoadingAnimation()
        runOnUiThread {
            currentFragment = SplitterFragment()
            val transaction = supportFragmentManager.beginTransaction()
            when (animationDirection) {
                AnimationDirection.RIGHT -> transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
                AnimationDirection.LEFT -> transaction.setCustomAnimations(animationEndToStart, animationEndToStartExit)
                else -> {}
            }
            transaction.replace(R.id.splitter_fragment, currentFragment)
            transaction.commitAllowingStateLoss()
            // The commit is only scheduled, so the new fragment has not been created yet when its
            // listener is set here on the same UI pass.
            currentFragment.fragmentReadyListener = DeviceTimesReadyListener(keepConnections, this)
        }
    }

    fun initDevice(keepConnections: Boolean) {

        // Clears the old grid, disables the controls and resets the archive flag on the UI thread;
        // the list below is built on a background thread.
        runOnUiThread {
            currentFragment.clear()
            state = SplitterState.DISABLED

            title = currentItem.name
            findViewById<TextView>(R.id.landscape_title).text = currentItem.name
            findViewById<TimeBarView>(R.id.timeBarView).isDisabled = true
            archiveLoaded = false
        }


        // Builds one devices entry per slot from the tree's copy of currentItem, then calls
        // createGrid. Entries whose channels, type or SDK are unknown go to checkConnection
        // instead; a cloud view still builds its other devices.
        doAsync {

            synchronized(devices) {
                devices.clear()
            }

            // View: one entry per child, the child's device object from the tree with its channel
            // set to the child's channel ID, so the tree object itself is changed.
            if (currentItem is ViewItem) {
                currentFragment.viewMode = true
                val viewItem = rootItem.findChild(currentItem as ViewItem) as ViewItem
                synchronized(devices) {
                    viewItem.view.children.forEach {
                        val dev = it.viewChannel.device
                        dev.channel = it.viewChannel.channelID
                        devices.add(dev)
                    }
                }
                createGrid(keepConnections)
            } else if (currentItem is TuyaDeviceItem) {
                runOnUiThread {  setIntercomModeIfNeed() }
                currentFragment.viewMode = false
                val deviceItem = rootItem.findChild(currentItem as TuyaDeviceItem) as TuyaDeviceItem
                synchronized(devices) {
                    // TuyaDeviceItem: a single copy, so the grid has one slot.
                    val item = TuyaDeviceItem()
                    item.copyFrom(deviceItem)
                    devices.add(item)
                }
                createGrid(keepConnections)
            } else if (currentItem is CloudViewItem) {
                // Cloud view: each camera becomes a slot in camera_channel order. Supported SDKs
                // connect directly with channel camera_channel - 1, turning a 1-based camera
                // channel into a 0-based one; others become VIRTUAL slots whose connectionID is
                // the camera ID.
                currentFragment.aspectRatioW16H9 = is16w9h()
                currentFragment.viewMode = true
                val cloudViewItem = rootItem.findChild(currentItem as CloudViewItem) as CloudViewItem
                for (dev in cloudViewItem.devs) {

                    if (dev.deviceType == DeviceType.UNKNOWN.type
                        || dev.channels == 0 || dev.sdkType == SdkType.UNKNOWN.type) {
                        checkConnection(dev)
                        continue
                    }

                    if (isSupportedSdk(getSdkTypeFromInt(dev.sdkType))) {
                        synchronized(devices) {
                            dev.cameras.sortedBy { it.camera_channel }.forEach {
                                val item = DeviceItem()
                                item.copyFrom(dev)
                                item.channel = it.camera_channel - 1
                                item.cloudID = it.camera_id
                                devices.add(item)
                            }
                        }
                    } else  {
                        // Unsupported SDKs are shown through virtual cloud connections
                        synchronized(devices) {
                            dev.cameras.sortedBy { it.camera_channel }.forEach {
                                val item = DeviceItem()
                                item.copyFrom(dev)
                                item.connectionID = it.camera_id
                                item.sdkType = SdkType.VIRTUAL.type
                                item.cloudID = it.camera_id
                                devices.add(item)
                            }
                        }
                    }
                }

                createGrid(keepConnections)
            } else if (currentItem is CloudDeviceItem) {
                currentFragment.aspectRatioW16H9 = is16w9h()
                currentFragment.viewMode = true
                // Unlike a cloud view, an unknown cloud device stops the build here and no grid is
                // made.
                val dev = rootItem.findChild(currentItem as CloudDeviceItem) as CloudDeviceItem

                if (dev.deviceType == DeviceType.UNKNOWN.type
                    || dev.channels == 0 || dev.sdkType == SdkType.UNKNOWN.type) {
                    checkConnection(dev)
                    return@doAsync
                }

                if (isSupportedSdk(getSdkTypeFromInt(dev.sdkType))) {
                    synchronized(devices) {
                        // Example: startChannel 4, currentChannelsPerScreen 4 and 6 channels give
                        // slots for channels 4 and 5. Each slot's cloud ID is the camera whose
                        // 1-based camera_channel is i + 1, or 0 when there is none.
                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            dev.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(dev)
                            item.channel = i
                            val cloudID = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            item.cloudID = cloudID?.camera_id ?: 0
                            devices.add(item)
                        }
                    }
                } else  {
                    // Unsupported SDK: the same page of channels as VIRTUAL slots, with
                    // connectionID and cloudID both set from the matching camera.
                    synchronized(devices) {
                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            dev.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(dev)
                            val id = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            item.connectionID = id?.camera_id ?: 0
                            item.sdkType = SdkType.VIRTUAL.type
                            val cloudID = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            item.cloudID = cloudID?.camera_id ?: 0
                            devices.add(item)
                        }
                    }
                }

                createGrid(keepConnections)
            } else if (currentItem is DeviceItem) {

                currentFragment.viewMode = false
                val deviceItem = rootItem.findChild(currentItem as DeviceItem) as DeviceItem
                // Zero or fewer channels means the count is not known yet; checkConnection gets
                // the item and no grid is built here.
                if (deviceItem.channels <= 0) {

                    checkConnection(deviceItem)

                } else {
                    synchronized(devices) {

                        // A DeviceWifiKit item takes one slot for all its channels; the else
                        // applies to the for loop below, which pages the other SDKs.
                        if (deviceItem.sdkType == SdkType.WIFIKIT.type) {
                            devices.add(deviceItem)
                        } else

                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            deviceItem.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(deviceItem)
                            item.channel = i
                            devices.add(item)
                        }
                    }

                    createGrid(keepConnections)
                }
            }

        }
    }

    var currentFragmentIndex: Int = 0

    var pagerIsScrolling: Boolean = false

    /**
     * Calls onFinished exactly once, synchronously on the caller's thread. The listed SDKs and IP
     * items need no lookup; MAC items take address and port from MacResolver; ID items use
     * addressID as the address with port 0; any other connection type fails.
     */
    internal fun prepareConnection(dev: DeviceItem, onFinished: (Boolean) -> Unit) {
        // These SDKs need no address resolution

        if (dev.sdkType in arrayOf(
                SdkType.VIRTUAL.type,
                SdkType.HH.type,
                SdkType.TUYA.type,
                SdkType.DAHUA.type,
                SdkType.IMOU.type
            )
        ) {
            onFinished(true)
        } else
            when (dev.connectionType) {
                ConnectionType.IP.type -> {
                    // Device  has ip and port
                    onFinished(true)
                }

                ConnectionType.MAC.type -> {

                    // Cleared first so a failed lookup leaves no stale address behind.
                    dev.mediaPort = 0
                    dev.addressIP = ""

                    val macRes = MacResolver.getInstance(this@VideoStreamActivity)
                    // An unknown channel count (0) is passed as 4. SdkType.values()[dev.sdkType]
                    // treats sdkType as the enum's ordinal.
                    val res = macRes.initConnection(
                        dev.addressMAC,
                        if (dev.channels > 0) dev.channels else 4,
                        SdkType.values()[dev.sdkType]
                    )

                    if (res == MacResolver.MacResolverError.SUCCESS.type) {
                        val conn = macRes.getConnection(dev.addressMAC)
                        dev.mediaPort = conn?.port ?: 0
                        dev.addressIP = conn?.ip ?: ""

                        onFinished(true)
                    } else {

                        // A failed lookup shows the offline error before reporting false.
                        showError(
                            true,
                            R.string.connection_errors_offline
                        )
                        onFinished(false)
                    }
                }

                ConnectionType.ID.type -> {
                    dev.addressIP = dev.addressID
                    dev.mediaPort = 0
                    onFinished(true)
                }

                else -> {

                    onFinished(false)
                }
            }
    }

    /**
     * Cloud items are sent to the server on a background thread with their MAC as a number, SDK,
     * type and channel count; local items are stored with the rest of the settings. Either way
     * result 1 is set, and intentResultIsSet keeps back navigation from replacing it.
     */
    internal fun saveDevice(dev: DeviceItem) {
        if (dev is CloudDeviceItem) {
            // Update device data
            doAsync {
                CloudApiManager.getInstance(this@VideoStreamActivity).zenleroAPI.updateDeviceInfo(
                    UpdateDeviceInfoRequest(
                        macStrToLong(dev.addressMAC),
                        dev.sdkType,
                        dev.deviceType,
                        dev.channels
                    )
                ).enqueue(SaveDeviceCallback(this@VideoStreamActivity))
            }
        } else {
            AppSettings.getInstance(this).saveDevices()
        }
        setResult(1)
        intentResultIsSet = true
    }

    private fun checkConnection(dev: DeviceItem) {
        // Check the connection in the background
        doAsync {
            CheckConnectionAsync(dev, this@VideoStreamActivity).invoke(this)
        }
    }

    fun createViews() {
        // Inflates one SDK layout per devices entry on the UI thread, in list order, so view i
        // matches devices[i] and later key i of devInterfaces. Nothing is inflated while the
        // fragment's splitter is not ready; unknown SDKs use the virtual layout.
        runOnUiThread {
            synchronized(devices) {
                if (currentFragment.splitter == null) return@runOnUiThread
                val settings = AppSettings.getInstance(this@VideoStreamActivity)

                val inflater = LayoutInflater.from(this@VideoStreamActivity)
                for (x in 0 until devices.size) {
                    val dev = devices[x]

                    val res = when (dev.sdkType) {
                        SdkType.FUN.type -> R.layout.funsdk_item
                        SdkType.ZENO.type -> R.layout.zenosdk_item
                        SdkType.RS.type -> R.layout.rssdk_item
                        SdkType.WIFIKIT.type -> R.layout.wifikitsdk_item
                        SdkType.DAHUA.type -> R.layout.virtual_item
                        SdkType.IMOU.type -> R.layout.virtual_item
                        SdkType.HH.type -> R.layout.virtual_item
                        SdkType.VIRTUAL.type -> R.layout.virtual_item

                        SdkType.TUYA.type -> R.layout.tuya_item

                        else -> R.layout.virtual_item
                    }
                    // attachToRoot false: currentFragment.addView does the attaching.
                    val view = inflater.inflate(res, findViewById<SplitterLayout>(R.id.splitter), false)

                    currentFragment.addView(view)
                }
            }
        }
    }

    /**
     * Fills the splitter layout with views for the current devices
     * @param keepConnects Keep current connections
     */
    fun createGrid(keepConnects: Boolean = false) {
        // An empty list ends the build with the generic connection error.
        if (devices.size <= 0) {
            return showError(
                true,
                R.string.connection_errors_connection_error
            )
        }
         // createViews posts before the block below, so the views exist before that block runs;
         // called from the UI thread both run inline in the same order.
         createViews()
        runOnUiThread {

            // A cloud device with a selection gets an active time bar and LIVE; everything else
            // starts with a disabled, live-only bar.
            if ((this.currentItem is CloudDeviceItem) && currentFragment.selectedChild >= 0 ) {
                findViewById<TimeBarView>(R.id.timeBarView).isDisabled = false
                findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false, true)
                setTimelineButtonsEnabled(true)
                state = SplitterState.LIVE

            } else {
                findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                findViewById<TimeBarView>(R.id.timeBarView).isDisabled = true


            }
            // Cloud devices with more than one channel start as LIVE_MULTI; a single channel is
            // selected at once and selection is locked.
            if (currentItem is CloudDeviceItem) {
                if((currentItem as CloudDeviceItem).channels>1)
                    state = SplitterState.LIVE_MULTI
                else {
                    state = SplitterState.LIVE
                    currentFragment.selectedChild=0
                    currentFragment.selectionEnabled = false
                }

            }

            // A TuyaDeviceItem always gets its preview strip, starting from the current time.
            if (currentItem is TuyaDeviceItem) {
                loadSnapshotBarTuya(currentItem as TuyaDeviceItem, 0, null)
            }

            // Example: 10 channels at 4 per screen leave 10 % 4 = 2, so there are 10 / 4 + 1 = 3
            // pages, and startChannel 8 marks page 8 / 4 = 2. Views, one-per-screen grids, a
            // DeviceWifiKit in slot 0 and single-page devices show no dots.
            if(currentItem !is ViewItem && currentItem !is CloudViewItem){
                val pages = if ((currentItem as DeviceItem).channels % currentChannelsPerScreen == 0)
                    (currentItem as DeviceItem).channels / currentChannelsPerScreen
                else
                    (currentItem as DeviceItem).channels / currentChannelsPerScreen + 1
                if (currentChannelsPerScreen > 1) {
                    if ( devInterfaces[0] !is DeviceWifiKit) {

                        if(pages >1) {
                            setPages(pages)
                            setCurrentPageIndicator(startChannel / currentChannelsPerScreen)
                        }
                        else  setPages(0)

                    }else {
                        setPages(0)
                    }
                }else{

                    setPages(0)
                }
            }else{
                setPages(0)
            }



            // Stop current devices, keeping their connections
            val saveConnections = HashMap<IDevice, DeviceConnection>()
            // Iterates a copy so the map can be cleared afterwards; each stopped device's
            // connection is kept and handed to GridConnectTask together with keepConnects.
            for (device in devInterfaces.values.toMutableList()) {
                // Save connection
                saveConnections[device] = device.getConnection()

                device.stop()
            }
            devInterfaces.clear()

            // Without a splitter the old devices are stopped but no new ones are connected.
            if (currentFragment.splitter == null) return@runOnUiThread

            doAsync {
                GridConnectTask(keepConnects, this@VideoStreamActivity, saveConnections).invoke(this)
            }

        }
    }

    /**
     * connectDevice reads the fragment's surfaces, so it is posted to the UI thread.
     */
    fun connectSdk(inDevice: DeviceItem, savedConnections: HashMap<IDevice, DeviceConnection>) {
        runOnUiThread {
            connectDevice(inDevice, savedConnections)
        }
    }

    /**
     * Creates an IDevice for each slot whose entry equals inDevice, wrapping that slot's surface
     * cast to the SDK's view type; a missing surface leaves the slot empty. Creation runs under
     * the devInterfaces lock, and connecting is handed to ConnectSdkSecondTask on a background
     * thread.
     */
    private fun connectDevice(inDevice: DeviceItem, savedConnections: HashMap<IDevice, DeviceConnection>) {
        val idvs = ArrayList<IDevice?>()
        devices.mapIndexed { i, d -> Pair(i, d) }.filter { p -> p.second == inDevice }
            .forEach { ip ->
                synchronized(devInterfaces) {
                    // is_mp is true for MAC-addressed entries and is_img_dev when parentCloudID is
                    // positive; both are passed unchanged to the SDK wrappers below.
                    val is_mp = ip.second.connectionType == ConnectionType.MAC.type
                    val is_img_dev = ip.second.parentCloudID > 0
                    when (ip.second.sdkType) {
                        SdkType.VIRTUAL.type, SdkType.DAHUA.type, SdkType.IMOU.type, SdkType.HH.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as TextureView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceVirtual(
                                        this,
                                        ip.second.connectionID,
                                        it,
                                        getSdkTypeFromInt(ip.second.sdkType)
                                    )
                                )
                            }

                        }
                        SdkType.FUN.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as FunVideoView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceFUN(
                                        this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        ip.second.channel, it, is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.ZENO.type -> {
                            // Above API 29 each ZENO slot first starts ConnectSdkFirstTask and
                            // initialises Logic with a default LOGIC_INIT_PARAM before its
                            // DeviceVSS is made.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                doAsync(null, ConnectSdkFirstTask(this@VideoStreamActivity))
                                val param = LOGIC_INIT_PARAM()
                                Logic.instance().init(param)
                            }
                            (currentFragment.getSurfaceAt(ip.first) as ZenleroGLSurfaceView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceVSS(
                                        this,
                                        ip.second.addressIP,
                                        ip.second.mediaPort,
                                        ip.second.login,
                                        ip.second.password,
                                        it,
                                        ip.second.channel,
                                        is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.RS.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as OpenGLSurfaceView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceRS(this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        it, ip.second.channel, is_mp, is_img_dev,
                                        ip.second.channels == 1
                                    )
                                )
                            }
                        }
                        SdkType.WIFIKIT.type -> {
                            // Above API 29 JAConnector is initialised for each DeviceWifiKit slot
                            // before the device is made.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                JAConnector.initialize(this)
                            }
                            (currentFragment.getSurfaceAt(ip.first) as JAGLDisplay?)?.let {
                                it.setScrollEnable(false)
                                // Inside a view each surface shows its own channel; a single device gets its channel count
                                val isThumb = (currentItem is ViewItem) || (currentItem is CloudViewItem)
                                devInterfaces.put(
                                    ip.first,
                                    DeviceWifiKit(
                                        this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        if (isThumb) 0 else ip.second.channels,
                                        it, if (isThumb) ip.second.channel else 0, is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.TUYA.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as Monitor?)?.let {
                                // Every TUYA slot must be a TuyaDeviceItem for this cast; the home
                                // ID falls back to 0 when no home is current.
                                val td = ip.second as TuyaDeviceItem
                                devInterfaces.put(
                                    ip.first,
                                    DeviceTuya(
                                        this,
                                        AppSettings.getInstance(this).currentHome?.homeId ?: 0L,
                                        td.tuyaId,
                                        it,
                                        ip.second.deviceType
                                    )
                                )
                            }
                        }
                    }
                    // snapshotKey names the slot's saved preview: the tuyaId, the camera's cloud
                    // ID, or uniqueName with '/' replaced by '_' plus the channel, so "a/b" on
                    // channel 2 gives "a_b2".
                    if (currentItem is TuyaDeviceItem) {
                        devInterfaces[ip.first]?.snapshotKey =
                            (currentItem as TuyaDeviceItem).tuyaId.toString()
                    } else if (currentItem is CloudDeviceItem) {
                        devInterfaces[ip.first]?.run {
                            // Cloud devices also carry their zone offset in seconds from
                            // getTimezoneShift.
                            cloudTimezoneShift = getTimezoneShift(currentItem as CloudDeviceItem)
                        }
                        devInterfaces[ip.first]?.snapshotKey = ip.second.cloudID.toString()
                    } else {
                        devInterfaces[ip.first]?.snapshotKey =
                            ip.second.uniqueName().replace("/", "_") + ip.second.channel
                    }
                    idvs.add(devInterfaces[ip.first])
                }
            }
        // The main stream is requested only for a single-slot grid with high quality preferred.
        val is_main = AppSettings.getInstance(this).preferHighQuality &&
                     (devices.size == 1)
        // The first created device is passed on separately from the full list; with none, only a
        // log line is written.
        val idv = idvs.firstOrNull()
        if (idv != null) {
            doAsync(null, ConnectSdkSecondTask(savedConnections, this, idvs, is_main, idv))
        } else {
            Log.e(TAG, "There is no devices")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Orientation changes arrive here for the activity to handle itself; applyConfiguration
        // rearranges the existing views on the UI thread.
        super.onConfigurationChanged(newConfig)
        runOnUiThread { applyConfiguration(newConfig) }
    }

    /**
     * moves the timeline, buttons, pages and fisheye blocks between the portrait
     * and landscape containers for the new orientation
     * and restores the open dialog and PTZ controls
     */
    private fun applyConfiguration(newConfig: Configuration) {
        popupMenu?.dismiss()
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showSnapshotsButton(false)
            findViewById<AppBarLayout>(R.id.appBarLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.controls_block).visibility = View.GONE
            val layoutParams = findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = layoutParams
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            (findViewById<ConstraintLayout>(R.id.timeline_portrait_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.timeline_portrait_block))
            (findViewById<ConstraintLayout>(R.id.timeline_button_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.timeline_button_block))
            (findViewById<ConstraintLayout>(R.id.bottom_button_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.bottom_button_block))
            (findViewById<ConstraintLayout>(R.id.pages_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.pages_block))
            (findViewById<ConstraintLayout>(R.id.fisheye_controls).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.fisheye_controls))
            findViewById<ConstraintLayout>(R.id.landscape_timeline_block)
                .addView(findViewById<ConstraintLayout>(R.id.timeline_portrait_block))
            findViewById<ConstraintLayout>(R.id.landscape_left_controls)
                .addView(findViewById<ConstraintLayout>(R.id.timeline_button_block))
            findViewById<ConstraintLayout>(R.id.landscape_right_controls)
                .addView(findViewById<ConstraintLayout>(R.id.bottom_button_block))
            findViewById<ConstraintLayout>(R.id.pages_block_landscape)
                .addView(findViewById<ConstraintLayout>(R.id.pages_block))
            findViewById<ConstraintLayout>(R.id.fisheye_block_landscape)
                .addView(findViewById<ConstraintLayout>(R.id.fisheye_controls))
            isLandscapeMode = true
            showLandscapeMenu()
            // An error shown in portrait moves to the landscape error block; the portrait branch
            // moves it back.
            if (findViewById<LinearLayout>(R.id.error_block).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.VISIBLE
            }
            setOrientationIcons(false)
        } else {
            // Back in portrait the snapshots button returns only when the preview adapter has
            // items.
            showSnapshotsButton(playbackPreviewImageAdapter?.isEmpty() == false)
            (findViewById<ConstraintLayout>(R.id.timeline_portrait_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.timeline_portrait_block))
            (findViewById<ConstraintLayout>(R.id.timeline_button_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.timeline_button_block))
            (findViewById<ConstraintLayout>(R.id.bottom_button_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.bottom_button_block))
            (findViewById<ConstraintLayout>(R.id.pages_block).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.pages_block))
            (findViewById<ConstraintLayout>(R.id.fisheye_controls).parent as ViewGroup)
                .removeView(findViewById<ConstraintLayout>(R.id.fisheye_controls))
            // Portrait puts both the timeline buttons and the timeline into timeline_block, where
            // landscape splits them between landscape_left_controls and landscape_timeline_block.
            findViewById<ConstraintLayout>(R.id.timeline_block)
                .addView(findViewById<ConstraintLayout>(R.id.timeline_button_block))
            findViewById<ConstraintLayout>(R.id.timeline_block)
                .addView(findViewById<ConstraintLayout>(R.id.timeline_portrait_block))
            findViewById<ConstraintLayout>(R.id.controls_block)
                .addView(findViewById<ConstraintLayout>(R.id.bottom_button_block))
            findViewById<ConstraintLayout>(R.id.pages_block_portrait)
                .addView(findViewById<ConstraintLayout>(R.id.pages_block))
            findViewById<ConstraintLayout>(R.id.fisheye_block)
                .addView(findViewById<ConstraintLayout>(R.id.fisheye_controls))
            findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.GONE
            findViewById<AppBarLayout>(R.id.appBarLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.controls_block).visibility = View.VISIBLE
            val layoutParams = findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams
            // Height 0 means match-constraint in ConstraintLayout, so the percent height sizes the
            // video again instead of MATCH_PARENT.
            layoutParams.height = 0
            findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = layoutParams
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            isLandscapeMode = false
            if (findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE
            }
            setOrientationIcons(true)
            // Aligns the preview strip with the time bar position, converted from seconds to ms.
            playbackPreviewImageAdapter?.syncTime(findViewById<TimeBarView>(R.id.timeBarView).currentPos * 1000)
        }
        // reopen the dialog that was shown before the rotation
        if (currentDialog != null) {
            // Any other tracked dialog is closed and not reopened.
            currentDialog?.dismiss()
            currentDialog = null
            when (currentDialogType) {
                CurrentDialog.PTZ_MANUAL -> showPTZDialog()
                else -> {}
            }
        }
        // Same rule as the isPTZenabled setter, applied to the new orientation; with simple mode
        // off both panels hide.
        if (AppSettings.getInstance(this).ptzSimpleMode) {
            if (isPTZenabled) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.GONE
                } else {
                    findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.VISIBLE
                }
            }
        } else {
            findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.GONE
        }
        // Fisheye controls are shown or hidden again in their new container.
        showFishEyeIfNeed()
    }

    /**
     * stops and logs out all opened devices
     * @param saveSnapshots take the last snapshot of each device and save settings first
     */
    fun closeDevices(saveSnapshots: Boolean = true) {
        // The lock covers the whole teardown, so connectDevice, which adds under the same lock,
        // cannot insert a slot halfway through.
        synchronized(devInterfaces) {
            // Snapshots are taken and settings saved before any device is stopped.
            if (saveSnapshots) {
                for (device in devInterfaces.values) {
                    device.getLastSnapshot()
                }
                AppSettings.getInstance(this).save()
            }
            for (device in devInterfaces.values) {
                device.stop()
                device.logout()
            }
            cloudDevArchive.stop()
            devInterfaces.clear()
            MacResolver.getInstance(this).freeAll()
        }
    }

    /**
     * @return true if the activity may be closed
     */
    fun backPressed(): Boolean {
        // During an archive download back only offers to cancel it.
        if (findViewById<TimeBarView>(R.id.timeBarView).progressBarMode) {
            showCancelDialog()
        } else {
            if (state == SplitterState.DISABLED) return true
            // Leaving is allowed from the grid or with at most one slot; result 8 is set unless
            // saveDevice already set one.
            if (state == SplitterState.LIVE_MULTI || devInterfaces.size <= 1) {
                if (!intentResultIsSet) setResult(8)
                return true
            }
            // Otherwise back leaves single-tile view: cloud playback stops and the selection is
            // cleared.
            hideCloudFragment()
            currentFragment.selectItem(-1)
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            android.R.id.home -> {
                if (backPressed()){
                    closeActivity()
                }
            }
            R.id.cloud_playback -> cloudPressed()
            R.id.more_settings -> {
                // Disabled for demo accounts. isDemo is true when the item is enabled and the
                // current item is a shared CloudDeviceItem or a not-owned TuyaDeviceItem; only if
                // neither holds does the popup open.
                item.isEnabled = !AppSettings.getInstance(this).isDemoAccount()
                val isDemo = (item.isEnabled
                        && ((currentItem is CloudDeviceItem && (currentItem as CloudDeviceItem?)!!.isShared) || (currentItem is TuyaDeviceItem && !(currentItem as TuyaDeviceItem?)!!.isOwned)))
                if (item.isEnabled && !isDemo) { // if no Shared Cloud devices
                    val v = findViewById<View>(R.id.more_settings)
                    showPopupMenu(v)
                }
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    fun cloudPressed(){
        // A cloud device whose own SDK is VIRTUAL never changes the toggle.
        if (currentItem is CloudDeviceItem && (currentItem as CloudDeviceItem).sdkType == SdkType.VIRTUAL.type) return
        synchronized(devices) {
            if (cloudPlaybackItem != null) {
                val selectedItem = currentFragment.selectedChild
                // The size check also passes for -1, so no selection reaches the else and unchecks
                // the toggle. A selected slot with a supported SDK flips it; both the menu icon
                // and the landscape icon follow, then cloud playback is hidden and the archive
                // reloads with force.
                if (devices.size > selectedItem) {
                    val shouldUseCloudPlayback = selectedItem >= 0 &&
                            isSupportedSdk(getSdkTypeFromInt(devices[selectedItem].sdkType))
                    if (selectedItem >= 0 && shouldUseCloudPlayback) {
                        cloudPlaybackItem!!.isChecked =
                            !cloudPlaybackItem!!.isChecked
                    } else {
                        cloudPlaybackItem!!.isChecked = false
                    }
                    cloudPlaybackItem!!.setIcon(if (cloudPlaybackItem!!.isChecked) R.drawable.cloud_checked else R.drawable.cloud_default)
                    findViewById<AppCompatImageView>(R.id.landscape_archive).setImageDrawable(
                        cloudPlaybackItem!!.icon
                    )
                }
            }
        }
        hideCloudFragment()
        loadArchive()
    }

    /**
     * change layout constraint of Video to fill all free space
     * and show the portrait pages block
     */
    private fun hideSnapshotBar() {
        val param = (findViewById<ConstraintLayout>(R.id.splitter_container)).layoutParams as ConstraintLayout.LayoutParams
        param.matchConstraintPercentHeight = 0.9999f
        findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = param
    }

    /**
     * Preview strip for a TuyaDeviceItem at 16:9. Previews load around the archive device's time
     * or now; a tap plays archive from that image for a day, and a long press opens the save/send
     * sheet. onSizeChanged gives the video about two thirds of the height when previews exist.
     */
    private fun loadSnapshotBarTuya(tuyaItem: TuyaDeviceItem, index: Int, archiveDev: IDevice?) {
        val clParams = findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams as ConstraintLayout.LayoutParams
        findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = clParams

        playbackPreviewImageAdapter = TuyaPlaybackPreviewImageAdapter(this, mutableListOf(), tuyaItem.tuyaId, RatioType.W16H9)
        findViewById<RecyclerView>(R.id.playback_preview_list).adapter = playbackPreviewImageAdapter

        // Device time is in seconds and the adapter wants ms.
        playbackPreviewImageAdapter?.updateSnapshots((archiveDev?.getCurrentTime() ?: (Date().time / 1000)) * 1000)
        findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.VISIBLE
        playbackPreviewImageAdapter?.setOnPlaybackPreviewImageItemListener(
                object : PlaybackPreviewImageAdapter.OnPlaybackPreviewImageItemListener {
                    override fun onClicked(accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        state = SplitterState.ARCHIVE

                        // Preview times are ms and playArchive takes seconds; true skips reloading
                        // the strip around the tapped image.
                        playArchive(accountAdapterItem.time / 1000, accountAdapterItem.time / 1000 + 60 * 60 * 24, true)
                    }

                    override fun onLongTouch(index: Int, accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        selectedSnapshotItem = accountAdapterItem
                        bottomSnapshotsSheetDialog.show()
                    }

                    override fun onSizeChanged(size: Int) {
                        if (size > 0) {
                            clParams.matchConstraintPercentHeight = 0.6666f
                            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
                        } else {
                            clParams.matchConstraintPercentHeight = 0.9999f
                            findViewById<ConstraintLayout>(R.id.pages_block_portrait).visibility = View.VISIBLE
                        }
                        if (findViewById<AppCompatImageView>(R.id.snapshots_button).visibility != View.VISIBLE && !isLandscapeMode && size > 0) {
                            showSnapshotsButton(size > 0)
                        }
                    }
                })
        // Starts the 5-second refresh cycle for the new adapter.
        startRefreshTimer()
    }

    /**
     * Cloud preview strip. The height split is fixed up front from camera_has_cloud_snapshots,
     * previews load for cloudDevArchive.cameraID at 16:9 or 1:1 per is16w9h, and the snapshots
     * button only appears for cameras that have snapshots.
     */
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

        // A null archive device gives time 0.
        playbackPreviewImageAdapter?.updateSnapshots((archiveDev?.getCurrentTime() ?: 0L) * 1000)
        findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.VISIBLE
        playbackPreviewImageAdapter?.setOnPlaybackPreviewImageItemListener(
                object : PlaybackPreviewImageAdapter.OnPlaybackPreviewImageItemListener {
                    override fun onClicked(accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        state = SplitterState.ARCHIVE

                        playArchive(accountAdapterItem.time / 1000, accountAdapterItem.time / 1000 + 60 * 60 * 24, true)
                    }

                    override fun onLongTouch(index: Int, accountAdapterItem: PlaybackPreviewImageAdapter.PlaybackPreviewImageItem) {
                        selectedSnapshotItem = accountAdapterItem
                        bottomSnapshotsSheetDialog.show()
                    }

                    override fun onSizeChanged(size: Int) {
                        if (findViewById<AppCompatImageView>(R.id.snapshots_button).visibility != View.VISIBLE && !isLandscapeMode && hasSnapshots) {
                            showSnapshotsButton(size > 0)
                        }
                    }
                })
        startRefreshTimer()
    }

    /* ==================== archive ========================== */
    fun loadArchive(force: Boolean = true) {
        // force false skips a repeat load, and nothing loads before onCreateOptionsMenu has found
        // cloudPlaybackItem. Cloud is the source when that item is visible and checked; otherwise
        // the selected slot's IDevice is.
        if (archiveLoaded && !force) return
        if (cloudPlaybackItem == null) return
        // Marked loaded before the work; the device branch clears it again when the slot has no
        // IDevice, so the next call retries.
        archiveLoaded = true
        val index: Int
        val archiveDev: IDevice?
        showCloudPlaybackIfNeed()
        // Past the null check above, != false here simply means visible and checked.
        if (cloudPlaybackItem?.isVisible != false && cloudPlaybackItem?.isChecked != false) {
            index = currentFragment.selectedChild
            archiveDev = cloudDevArchive
            // get camera id and preview control
            val cloudItem = getCurrentCloudCamera()
            // Cloud source: the selected camera's ID, or 0 without one, then the cloud preview
            // strip.
            if (cloudItem != null) { // cloud enabled
                cloudDevArchive.cameraID = cloudItem.camera_id.toLong()
                loadSnapshotBar(cloudItem, archiveDev)
            } else {
                cloudDevArchive.cameraID = 0L
            }
            Log.e("ARCHIVE", "CLOUD ARCHIVE! id: ${cloudDevArchive.cameraID}")
        } else { // get channel id for archive device
            index = currentFragment.selectedChild
            // Index -1 finds no device, which leaves the time bar without a new callback.
            archiveDev = devInterfaces[index]
            if (devInterfaces[index] == null) {
                archiveLoaded = false
            }
            Log.e("ARCHIVE", "LOCAL ARCHIVE!")
            // get camera id and preview control
            val cloudItem = getCurrentCloudCamera()
            // Device source: a camera with cloud snapshots still gets the cloud strip; otherwise
            // the strip is removed unless the item is a TuyaDeviceItem, whose own strip stays.
            if (cloudItem != null) { // cloud enabled
                findViewById<RecyclerView>(R.id.playback_preview_list).adapter = null
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
                cloudDevArchive.cameraID = cloudItem.camera_id.toLong()
                loadSnapshotBar(cloudItem, archiveDev)
            } else if (currentItem !is TuyaDeviceItem) {
                findViewById<RecyclerView>(R.id.playback_preview_list).adapter = null
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
            }
        }
        // LoadArchiveCallback gets the source and slot index it fetches time bar marks for.
        if (archiveDev != null) {
            findViewById<TimeBarView>(R.id.timeBarView).setUpdateMapCallback(
                    LoadArchiveCallback(index, archiveDev, this))
        }
    }

    /**
     * Turns the timeline controls on or off together; turning them off also resets zoom to the
     * 180-minute step. A DeviceWifiKit slot keeps its PTZ setting, and an intercom TuyaDeviceItem
     * keeps quality off.
     */
    internal fun setTimelineButtonsEnabled(enabled: Boolean) {
        findViewById<AppCompatImageView>(R.id.left_rewind).isEnabled = enabled
        findViewById<AppCompatImageView>(R.id.right_rewind).isEnabled = enabled
        findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = enabled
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
        if (currentItem is TuyaDeviceItem && (currentItem as DeviceItem?)?.deviceType == DeviceType.INTERCOM.type) {
            findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
        } else {
            findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = enabled
        }
        if (!enabled) {
            currentMinPos = 0 // Стартовое положение
            findViewById<AppCompatImageView>(R.id.zoom_button).setImageResource(R.drawable.timespan180step1)
            setOrientationIcons(!isLandscapeMode)
        }
    }

    /* ================================================================================================================== */
    /*                                             Snapshots handling                                                     */
    private fun doSnapshot() {
        // Runs on a background thread. The base path is <pictures>/<item name>_<slot + 1>_<epoch
        // ms> with no extension; the name the device returns is what gets scanned and shown, and
        // an empty name counts as failure.
        doAsync {
            val index = currentFragment.selectedChild
            if (index >= 0) {
                val folder = getPicturesFolder(this@VideoStreamActivity)
                val calendar = Calendar.getInstance()
                val filePath = "$folder/${currentItem.name}_${index + 1}_${calendar.timeInMillis}"
                val fileName =
                        if (findViewById<SplitterLayout>(R.id.splitter).isCloudVisible()) {
                            cloudDevArchive.getScreenshot(filePath)
                        } else {
                            devInterfaces[index]?.getScreenshot(filePath)!!
                        }

                if (fileName.isNotEmpty()) {
                    // Plays the system camera-click sound when that file exists; create returns
                    // null otherwise and the calls below are skipped.
                    val mediaPlayer: MediaPlayer? = MediaPlayer.create(
                            this@VideoStreamActivity,
                            Uri.parse("file:///system/media/audio/ui/camera_click.ogg")
                    )
                    mediaPlayer?.setOnCompletionListener { it.release() }
                    mediaPlayer?.start() // no need to call prepare(); create() does that for you

                    Thread.sleep(500)

                    // Добавляем в медиа-библиотеку, чтобы видно было
                    MediaScannerConnection.scanFile(
                            this@VideoStreamActivity,
                            arrayOf(fileName),
                            arrayOf("image/jpeg", "image/png"),
                            null
                    )

                    // Tapping the success banner runs SnapshotSuccessCallback with the file name.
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
    private fun doLiveRec() {
        // Records the selected slot to <pictures>/<name>_<slot + 1>_<epoch ms>.mp4 and stores the
        // slot in lastIndex, so stopRec stops the same device even if the selection changes.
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

            lastIndex = index
            isInRecState = true
        }
    }

    /**
     * Success is judged by the file existing after recording stops. The banner tap opens the clip
     * in a video player, through FileProvider on API 24 and later, and through a plain file URI
     * before that or if FileProvider throws.
     */
    private fun stopRec() {
        if (lastIndex >= 0) {
            devInterfaces[lastIndex]?.stopLiveRec()
            isInRecState = false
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
     * DeviceFUN uses the push-to-talk rules, where speaker and microphone exclude each other;
     * every other device, or none, uses the normal rules. The elvis branch runs whenever the cast
     * gives null.
     */
    fun switchSound(newState: Boolean) {
        (currentDev as? DeviceFUN)?.apply { switchSoundPushToTalk(newState) } ?: kotlin.run {
            switchSoundNormal(newState)
        }
    }

    /**
     * On: only currentDev gets sound, and lastIndex follows the selection. Off: every slot is
     * muted, not only the selected one.
     */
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
     * On: stops the intercom and turns the speaker on, updating both buttons and isIntercomOn.
     * Off: mutes every slot.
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

    /**
     * Same split as switchSound: push-to-talk for DeviceFUN, normal rules otherwise.
     */
    fun switchIntercom(newState: Boolean) {
        (currentDev as? DeviceFUN)?.apply { switchIntercomPushToTalk(newState) } ?: kotlin.run {
            switchIntercomNormal(newState)
        }
    }

    private fun switchIntercomNormal(newState: Boolean) {
        // Normal rules: starting the microphone also turns the speaker on if it was off; stopping
        // leaves the speaker as it is. With no current device, off stops the intercom on every
        // slot.
        lastIndex = currentFragment.selectedChild
        currentDev?.apply {
            if (newState) {
                findViewById<AppCompatImageView>(R.id.mic_button).isSelected = true
                this.startIntercom()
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
        if (currentDev == null && !newState) {
            for (device in devInterfaces) {
                device.value.stopIntercom()
            }
        }
        isIntercomOn = newState
    }

    private fun switchIntercomPushToTalk(newState: Boolean) {
        // Push-to-talk: talking mutes the speaker and ending the talk turns it back on; both
        // buttons and both flags follow. With no current device, off stops every slot's intercom.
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
        // 8x on the current device, or back to 1x. The brace-less if covers the whole if/else
        // after it. With no current device, off resets every slot to 1x.
        val selectedChannel = currentFragment.selectedChild
        if (currentDev != null)
            if (newState) {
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
        // Each request asks for one permission, so only the first result is read; an empty array
        // means the prompt was interrupted.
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

            // intercom
            1004 -> {
                if (grantResults.isNotEmpty()) {
                    // For 1004 this holds the RECORD_AUDIO result, whatever the name says; the
                    // state is checked again because it may have changed while the prompt was
                    // open.
                    val writePermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                    if (writePermissionGranted && state == SplitterState.LIVE) {
                        switchIntercom(!isIntercomOn)
                    }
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

    override fun onBackPressed() {
        // Same rules as backPressed, but it leaves through super.onBackPressed rather than
        // closeActivity; keep the two in step.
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

    /**
     * Starts a download from the current device when it is not live. from is floored to the
     * minute, e.g. 1000 s becomes 960 s, and portSuffix receives the minutes chosen in
     * showArchiveChoosingTimeDialog. A progress notification (id 100) is shown and its builder
     * passed to ArchiveDownloadListener; hover_view covers the video, the state becomes DISABLED
     * and playback pauses.
     */
    fun startDownloadingArchive(from: Long, portSuffix: Int) {
        val selectedChannel = currentFragment.selectedChild
        currentDev?.apply {
            if (!this.isLive()) {
                val fromInSec = (from - (from % 60))
                // 0 or less means no start time, so nothing starts.
                if (fromInSec > 0) {
                    val picturesDirectory = getPicturesFolder(this@VideoStreamActivity)
                    val now = Calendar.getInstance()
                    recFileName = "$picturesDirectory/" +
                            "${currentItem.name}_" +
                            (selectedChannel + 1) +
                            "_" + now.timeInMillis + ".mp4"
                    findViewById<TimeBarView>(R.id.timeBarView).progressBarMode = true
                    // On Android 8 and later a notification only appears on a channel that exists
                    // under this id.
                    val NOTIFICATION_CHANNEL_ID = "general_notification_channel"
                    val builder = NotificationCompat.Builder(this@VideoStreamActivity, NOTIFICATION_CHANNEL_ID).apply {
                        setContentTitle(getString(R.string.gui_elements_playback_download_stages_downloading))
                        setContentText("0%")
                        setSmallIcon(R.drawable.downloadarchive1)
                        priority = NotificationCompat.PRIORITY_LOW
                    }
                    NotificationManagerCompat.from(this@VideoStreamActivity).apply {
                        builder.setProgress(100, 0, false)
                        notify(100, builder.build())
                    }
                    startLoadArchive(fromInSec,
                            portSuffix,
                            recFileName,
                            ArchiveDownloadListener(this@VideoStreamActivity, builder))
                    findViewById<View>(R.id.hover_view).visibility = View.VISIBLE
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

        // Yes cancels the download, resumes playback, deletes the partial file at recFileName,
        // removes the overlay and notification 100, and returns to ARCHIVE.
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
        dialog.setOnDismissListener {
            if (isLandscapeMode) {
                this@VideoStreamActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
            currentDialog = null
        }
        setDialogWidth(this, dialog)

        dialog.show()
        // Tracked so a rotation closes it; its dismiss listener clears it again.
        currentDialog = dialog
    }

    /**
     * Also resets every slot to 1x. The cloud player pauses or resumes with the tiles; exceptions,
     * such as cloudDevArchive not created yet, are logged and swallowed.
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
        // Stops the preview refresh, pauses playback and flags the background so timer tasks skip
        // UI work, then saves last snapshots. When finishing it also stops a recording, saves
        // settings and closes every device on a background thread.
        refreshTimerTask?.cancel()

        Log.e(TAG, "onPause")
        pauseAll(true)
        activityBackground = true

        synchronized(devInterfaces) {
            // A DeviceWifiKit item has one slot for all its channels (see initDevice), so each
            // channel is selected in turn and its snapshot saved under uniqueName with '/'
            // replaced by '_' plus the channel.
            if (devInterfaces[0] is DeviceWifiKit) {
                var i = 0
                val cnt = (devInterfaces[0] as DeviceWifiKit?)?.channelsCount ?: 0
                // i <= cnt runs cnt + 1 times, e.g. channels 0 to 4 when channelsCount is 4.
                while (i <= cnt) {
                    devInterfaces[0]?.setChannel(i)
                    devInterfaces[0]?.snapshotKey = currentItem.uniqueName().replace("/", "_") + i
                    // Saves the channel's last snapshot under that key.
                    devInterfaces[0]?.getLastSnapshot()
                    i++
                }
            } else
                devInterfaces.values.forEach {
                    it.getLastSnapshot()
                }
        }

        if (isFinishing) {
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
        // The refresh cycle restarts only if one existed before the pause, that is, once a preview
        // strip was loaded.
        if (refreshTimerTask != null)
            startRefreshTimer()
        super.onResume()
    }

    override fun onRestart() {
        Log.e(TAG, "onRestart")
        // Coming back rebuilds the grid, except during an archive download or once after
        // skipRestartOnce was set; the flag is cleared either way.
        if (!findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
            if (!skipRestartOnce)
                initDeviceTimes(false)
        skipRestartOnce = false
        super.onRestart()
    }

    private fun updateTime(theTime: Long) {
        // 0 or negative input keeps the old currentTime, but the labels below are formatted from
        // theTime as given.
        currentTime = if (theTime > 0) theTime else currentTime
        val aCalendar = Calendar.getInstance()
        aCalendar.timeInMillis = theTime

        // Day padded to two digits, the short month name in the default locale, then the year; the
        // time is HH:mm:ss with padding, so 9:05:03 shows as 09:05:03.
        val dateParams = "${aCalendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')} ${aCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())} ${aCalendar.get(Calendar.YEAR)}"
        val timeParams =
                "${aCalendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${aCalendar.get(Calendar.MINUTE).toString().padStart(2, '0')}:${aCalendar.get(Calendar.SECOND).toString().padStart(2, '0')}"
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

    /**
     * Shows or hides the error block for the current orientation and picks its icon from the
     * message: bad credentials, offline, or the generic image. Views never show the block. For a
     * cloud device an error also paints each tile with its saved preview looked up by cloud ID,
     * and the spinner stops in every case.
     */
    fun showError(showError: Boolean, stringId: Int = R.string.connection_errors_connection_error) {
        var isEachItemBlocked = showError

        // Errors are never shown for view items
        if (currentItem is ViewItem) {
            isEachItemBlocked = false
        } else if (currentItem is CloudViewItem) {
            isEachItemBlocked = false
        }


        runOnUiThread() {
            if (isEachItemBlocked) {
                if (isLandscapeMode) {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility =  View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility =  View.GONE
                }
                findViewById<TextView>(R.id.error_text).setText(stringId)
                findViewById<TextView>(R.id.error_text_landscape).setText(stringId)

                findViewById<TimeBarView>(R.id.timeBarView).showLoading = false

                var id = R.drawable.errorconnection
                when (stringId) {
                    R.string.connection_errors_bad_credentials -> {
                        id = R.drawable.errorlogpass
                    }
                    R.string.connection_errors_offline -> {
                        id = R.drawable.erroroffline
                    }
                }
                findViewById<ImageView>(R.id.error_icon).setImageResource(id)
                findViewById<ImageView>(R.id.error_icon_landscape).setImageResource(id)
            } else {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE
            }

            if (showError && currentItem is CloudDeviceItem) {
                synchronized(devices) {
                    if(currentFragment.splitter == null) {
                        return@runOnUiThread
                    }

                    val settingsInstance = AppSettings.getInstance(this@VideoStreamActivity)
                    devices.forEachIndexed() { i, it ->
                        val key = "${it.cloudID}"
                        val path2 = settingsInstance.snapshots[key] ?: ""
                        Log.e(TAG, "path-key ${key} ${path2}")
                        currentFragment.showPreview(i, path2)
                    }
                }
            }

            stopLoadingAnimation()
        }
    }

    fun stopLoadingAnimation() {
        // Does not post to the UI thread itself; every caller in this class runs it inside
        // runOnUiThread.
        var mainGifView : ImageView = findViewById<ImageView>(R.id.loading_image)
        stopLoadingAnimation(mainGifView)
    }

    fun startLoadingAnimation() {
        // Hides both error blocks first so the spinner never sits over an old error.
        runOnUiThread() {
            findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE

            findViewById<TimeBarView>(R.id.timeBarView).showLoading = false


            var mainGifView : ImageView = findViewById<ImageView>(R.id.loading_image)
            startLoadingAnimation(mainGifView)
        }
    }

    /**
     * Right swipes on controls_block, outside the time bar, go to gestureDetector and close the
     * activity. While an error block shows, touches go to the fragment and then either through
     * normally, when they hit the preview strip or toolbar (margin 16), or to the reconnect button
     * and the tap detector; that case returns false.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // A null event gives (-1, -1).
        val x = event?.x?.toInt() ?: -1
        val y = event?.y?.toInt() ?: -1

        findViewById<ConstraintLayout>(R.id.controls_block).apply {
            if (this.isPointInView(x, y)) {
                this@VideoStreamActivity.findViewById<TimeBarView>(R.id.timeBarView).apply {
                    if (!this.isPointInView(x, y)) {
                        event?.let {
                            gestureDetector?.onTouchEvent(it)
                        }
                    }
                }
            }
        }
        if (findViewById<LinearLayout>(R.id.error_block).visibility == View.VISIBLE
            || findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility == View.VISIBLE) {
            currentFragment.proccessEvent(event)
            val controls = listOf<ViewGroup>(
                findViewById<RecyclerView>(R.id.playback_preview_list),
                findViewById<Toolbar>(R.id.toolbar)
            )

            var otherClickConsumes = false
            controls.forEach {
                if (it.isPointInView(x, y, 16)) {
                    otherClickConsumes = true
                    return@forEach
                }
            }
            if (otherClickConsumes) {
                event?.let {
                    super.dispatchTouchEvent(it)
                }
            } else {
                event?.let {
                    findViewById<Button>(R.id.reconnect).dispatchTouchEvent(it)
                }
                event?.let {
                    gestureDetectorTap?.onTouchEvent(it)
                }
            }
            return false
        } else {
            return if (event != null) {
                super.dispatchTouchEvent(event)
            } else {
                false
            }
        }
    }

    /**
     * Offers 1, 3, 5, 10, 15, 20 or 30 minutes from currentTime; the label shows the range, so
     * 14:02 with 5 minutes reads 14:02—14:07. OK passes the start in seconds and the minutes to
     * startDownloadingArchive.
     */
    fun showArchiveChoosingTimeDialog() {
        val dialog = Dialog(this)

        val customView =
            layoutInflater.inflate(R.layout.choose_archive_duration_dialog, null)


        val group = customView.findViewById<RadioGroup>(R.id.radio_button)
        val liveTime = customView.findViewById<TextView>(R.id.time_range)
        val startTime = currentTime
        // SimpleDateFormat uses the default time zone, so the range is shown in local time.
        val format = SimpleDateFormat("HH:mm")
        liveTime.setText("" + format.format(Date(startTime)) + "—" + format.format(Date(startTime + 1 * 60 * 1000)))
        // The label listener and the OK button each map radio ids to minutes; keep both tables
        // alike.
        group.setOnCheckedChangeListener { _, _ ->
            var after = 1
            when (group.checkedRadioButtonId) {
                R.id.opt1 -> after = 1
                R.id.opt2 -> after = 3
                R.id.opt3 -> after = 5
                R.id.opt4 -> after = 10
                R.id.opt5 -> after = 15
                R.id.opt6 -> after = 20
                R.id.opt7 -> after = 30
            }

            val format = SimpleDateFormat("HH:mm")
            liveTime.setText("" + format.format(Date(startTime)) + "—" + format.format(Date(startTime + after * 60 * 1000)))
        }
        val posBtn = customView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
        posBtn.setOnClickListener() {
            var after = 1
            when (group.checkedRadioButtonId) {
                R.id.opt1 -> after = 1
                R.id.opt2 -> after = 3
                R.id.opt3 -> after = 5
                R.id.opt4 -> after = 10
                R.id.opt5 -> after = 15
                R.id.opt6 -> after = 20
                R.id.opt7 -> after = 30
            }
            dialog.dismiss()

            startDownloadingArchive(startTime / 1000, after)
        }
        val negBtn = customView.findViewById<View>(R.id.negative_btn)
        negBtn.setOnClickListener() {
            dialog.dismiss()
        }


        stayVisibleLandscapeMenu()

        dialog.setOnDismissListener() {
            if (isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

                prolongLandscapeMenu()
            }
            currentDialog = null
        }

        dialog.setContentView(customView)
        setDialogWidth(this, dialog, 320f)
        dialog.show()
        currentDialog = dialog
    }

    /**
     * PTZ manual: a tap anywhere on it marks it seen and saves, so onPtzButtonClick stops showing
     * it. currentDialogType PTZ_MANUAL lets applyConfiguration reopen it after a rotation; the
     * dismiss listener resets both type and reference.
     */
    fun showPTZDialog() {
        currentDialog = Dialog(this)

        val customView =
            layoutInflater.inflate(R.layout.ptz_manual_dialog, null)


        customView.setOnClickListener() {
            AppSettings.getInstance(this).ptzManualIsShowed = true
            AppSettings.getInstance(this).save()
            currentDialog?.dismiss()
        }


        stayVisibleLandscapeMenu()

        currentDialog?.setOnDismissListener() {
            currentDialogType = CurrentDialog.NONE
            currentDialog = null
            if (isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
        }

        currentDialog?.setContentView(customView)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(currentDialog?.window?.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        currentDialog?.window?.attributes = lp
        currentDialog?.show()

        currentDialogType = CurrentDialog.PTZ_MANUAL
    }

    /**
     * Shows the first pages dots, all unselected, and hides the rest; pages_block follows dot 0.
     * Example: 3 shows dots 0 to 2, 0 hides the block, and more than 10 shows all ten.
     */
    fun setPages(pages: Int) {
        runOnUiThread() {
            for (i in pageIndicators.indices) {
                if (i < pages) {
                    pageIndicators[i].visibility = View.VISIBLE
                    pageIndicators[i].setImageResource(R.drawable.carousel1_1)
                } else {
                    pageIndicators[i].visibility = View.GONE
                }
            }
            findViewById<ConstraintLayout>(R.id.pages_block)
                .visibility = pageIndicators[0].visibility
        }

    }

    /**
     * Highlights dot page (0-based) and clears the others; an out-of-range page leaves all
     * cleared.
     */
    fun setCurrentPageIndicator(page: Int) {
        runOnUiThread() {
            for (i in pageIndicators.indices) {
                if (i == page) {
                    pageIndicators[i].setImageResource(R.drawable.carousel1)
                } else {
                    pageIndicators[i].setImageResource(R.drawable.carousel1_1)
                }
            }
        }
    }

    /**
     * Dialogs set here are recorded as NONE; only showPTZDialog records PTZ_MANUAL. The previous
     * dialog is dismissed before it is replaced.
     */
    fun setCurrentDialog(value: Dialog?) {
        currentDialogType = CurrentDialog.NONE
        currentDialog?.dismiss()
        currentDialog = value
    }

    fun calendarClicked() {
        // Floors currentTime, shifted into the local zone, to the start of its day. At UTC+0,
        // for example, 90,000,000 ms becomes
        // 86,400,000. If no date is picked, this stays the day used by the OK button.
        var timeOffsetMs: Long = ((this.currentTime + TimeZone.getDefault().getOffset(this.currentTime)) / 1000 / 60 / 60 / 24 ) * (1000 * 60 * 60 * 24);

        // Replacing the tracked dialog closes an open one first.
        setCurrentDialog(Dialog(this))
        val calendarLayout = this.layoutInflater.inflate(R.layout.custom_calendar, null)

        /* Time */
        val timeEditText: AppCompatEditText = calendarLayout.findViewById(R.id.time_text)
        timeEditText.addTextChangedListener(TimeTextWatcher(timeEditText))

        /* Date */
        val calendar: CalendarView = calendarLayout.findViewById(R.id.calendar_view)
        Calendar.getInstance().timeInMillis = this.currentTime
        calendar.setDate(this.currentTime, false, false)
        // A picked date keeps currentTime's time of day, sets year, month and day, then floors the
        // result in local-shifted time as above.
        calendar.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val c = Calendar.getInstance()
            c.timeInMillis = this.currentTime
            c[year, month] = dayOfMonth

            val r = c.timeInMillis
            val l = r + TimeZone.getDefault().getOffset(r)

            // time offset to current date, floored in the local zone
            val offset = l - l % (1000 * 60 * 60 * 24);

            timeOffsetMs = offset;
        }


        timeEditText.setText(DateFormat.format("HH:mm", Date(this.currentTime)))

        stayVisibleLandscapeMenu()

        // Clears the tracked dialog; in landscape the fullscreen flag and hide timer come back.
        currentDialog?.setOnDismissListener {
            currentDialogType = CurrentDialog.NONE
            setCurrentDialog(null)
            if(isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
        }

        val positiveButton = calendarLayout.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
        positiveButton.setOnClickListener {
            try {
                val c = Calendar.getInstance()
                // The typed HH:mm is parsed as UTC, giving ms since midnight, e.g. 01:30 gives
                // 5,400,000. The phone's current zone and DST offset is subtracted to turn the
                // local day plus time back into UTC, and seconds go to the time bar. A bad entry
                // is ignored and the dialog stays open.
                val offset = c[Calendar.ZONE_OFFSET].toLong() + c[Calendar.DST_OFFSET].toLong()

                val sdf = SimpleDateFormat("HH:mm")
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val timeOfDay: Long = sdf.parse(timeEditText.text.toString()).time

                this.findViewById<TimeBarView>(R.id.timeBarView).setPosition((timeOffsetMs + timeOfDay - offset) / 1000)
                currentDialog?.dismiss()
            }catch(e: Exception){}
        }

        val negativeButton = calendarLayout.findViewById<View>(R.id.negative_btn)
        negativeButton.setOnClickListener {
            currentDialog?.dismiss()
        }


        currentDialog?.setContentView(calendarLayout)
        currentDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        currentDialog?.show()
        currentDialogType = CurrentDialog.NONE
    }

    /**
     * Restarts the 5-second hide countdown only while the landscape controls are showing;
     * otherwise it does nothing.
     */
    fun prolongLandscapeMenu(){
        val that = this
        this.runOnUiThread {
            if (isLandscapeMode && findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE) {
                landscapeHideoutTimer?.cancel()
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
                landscapeHideoutTimer = that.getHideoutTimer()
            }
        }
    }

    /**
     * Cancels the countdown without starting another, so the controls stay until
     * prolongLandscapeMenu runs, as the dialogs' dismiss listeners do. The compact layout without
     * the bottom row is used in LIVE_MULTI or in DISABLED without a download.
     */
    fun stayVisibleLandscapeMenu(){
        if(isLandscapeMode) {
            this.runOnUiThread {
                landscapeHideoutTimer?.cancel()
                if (state == SplitterState.LIVE_MULTI ||
                    (state == SplitterState.DISABLED && !findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
                ) {
                    findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(
                        R.drawable.video_landscape_controls_background2
                    )
                }else{
                    findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(
                        R.drawable.video_landscape_controls_background
                    )
                }
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 1.0f
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
            }

        }
    }

    /**
     * Fades the controls out over 500 ms, with LandscapeMenuHideListener on the animation; never
     * during an archive download.
     */
    fun hideLandscapeMenu(){
        if(findViewById<TimeBarView>(R.id.timeBarView).progressBarMode) return
        val that = this
        this.runOnUiThread {
            landscapeHideoutTimer?.cancel()
            findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 1.0f
            findViewById<ConstraintLayout>(R.id.landscape_controls_block).animate()
                .alpha((0.0).toFloat()).setDuration(500).setListener(LandscapeMenuHideListener(that))
        }
    }

    /**
     * Picks the full or compact layout, then either extends the timer of a menu already showing or
     * fades it in from alpha 0 over 500 ms with a new timer.
     */
    fun showLandscapeMenu(){
        val that = this
        this.runOnUiThread {
            if(state == SplitterState.LIVE_MULTI ||
                (state == SplitterState.DISABLED && !findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
            ){
                findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(R.drawable.video_landscape_controls_background2)
            }else{
                findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(R.drawable.video_landscape_controls_background)
            }
            if(findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE){
                prolongLandscapeMenu()
            }else{
                landscapeHideoutTimer?.cancel()
                landscapeHideoutTimer = that.getHideoutTimer()

                findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 0.0f
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).animate().alpha((1.0).toFloat()).setDuration(500).setListener(null)
            }
        }

    }

    /**
     * Each task owns a non-daemon Timer thread. Running or cancelling the task also cancels its
     * Timer so the thread ends; HideoutTimerTask then runs on the UI thread.
     */
    fun getHideoutTimer(): TimerTask {
        val that = this
        val timer = Timer("hideoutLandscapeMenu", false)
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                runOnUiThread(HideoutTimerTask(that))
            }
            override fun cancel(): Boolean {
                timer.cancel()
                return super.cancel()
            }
        }
        timer.schedule(task, LANDSCAPE_MENU_HIDEOUT_TIMEOUT.toLong())
        return task
    }

    /**
     * The first message slides up from below; a message arriving while one shows only swaps the
     * text and restarts the 5-second hide timer. The click action is set only on the first show,
     * so a later message keeps the earlier callback.
     */
    fun showNotification(msg: String, successCallback: () -> Unit = {}) {
        val that = this
        this.runOnUiThread {
            notificationHideoutTimer?.cancel()

            if(findViewById<View>(R.id.activity_notification).visibility != View.VISIBLE) {
                findViewById<View>(R.id.activity_notification).visibility = View.INVISIBLE
                // Offset by its own height so it starts just below its resting place, then
                // animated to 0 in 300 ms.
                findViewById<View>(R.id.activity_notification).translationY = findViewById<View>(R.id.activity_notification).height.toFloat()
                findViewById<View>(R.id.activity_notification).visibility = View.VISIBLE
                findViewById<View>(R.id.activity_notification).animate()
                    .translationY(0F)
                    .setListener(null)
                    .setDuration(300)
                    .start()

                findViewById<View>(R.id.activity_notification)
                    .setOnClickListener{
                        successCallback()
                    }
            }

            findViewById<View>(R.id.activity_notification).findViewById<TextView>(R.id.msg).text = msg

            val timer = Timer("hideoutNotification", false)
            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    runOnUiThread(NotificationHideRunnable(that))
                }
                override fun cancel(): Boolean {
                    timer.cancel()
                    return super.cancel()
                }
            }
            timer.schedule(task, LANDSCAPE_MENU_HIDEOUT_TIMEOUT.toLong())
            notificationHideoutTimer = task
        }
    }

    /**
     * Retints all control buttons and the ten page dots with the portrait or landscape colors.
     * Icon changes call it too, e.g. after the zoom or play image is swapped.
     */
    fun setOrientationIcons(isPortrait: Boolean) {
        val colors: ColorStateList
        val color: Int

        if(isPortrait) {
            colors = ContextCompat.getColorStateList(this, R.color.drawable_states_color)!!
            color = ContextCompat.getColor(this, R.color.image_button_portrait_color)
        } else {
            colors = ContextCompat.getColorStateList(this, R.color.drawable_states_landscape_color)!!
            color = ContextCompat.getColor(this, R.color.image_button_landscape_color)
        }

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.snapshot_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.rec_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.ptz_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.sound_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.mic_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.play_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.speed_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.playback_type_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.channel_number_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.zoom_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.live_quality_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.left_rewind),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.right_rewind),
            colors
        )

        findViewById<ImageView>(R.id.indicator_page_1).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_2).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_3).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_4).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_5).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_6).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_7).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_8).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_9).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_10).setColorFilter(color)
    }

    // Wi-Fi kit channel number dialog
    fun askUserWifiKitChannels() {
        // Asks for 4 or 8 channels (4 when nothing is checked), saves the tree item and builds the
        // grid from it. Closing without a choice, with channels still 0, closes the activity.
        runOnUiThread {
                if(currentItem is DeviceItem) {
                    val dev = rootItem.findChild(currentItem) as DeviceItem

                    stopLoadingAnimation()
                    val dialog = Dialog(this)
                    val view = layoutInflater.inflate(R.layout.wifikit_choose_device_type_dialog, null)
                    val radioGroup = view.findViewById<RadioGroup>(R.id.radio_button)

                    view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                        dev.channels =
                                when(radioGroup.checkedRadioButtonId) {
                                    R.id.opt1 -> 4
                                    R.id.opt2 -> 8
                                    else -> 4
                                }
                        dialog.dismiss()
                        saveDevice(dev)
                        runOnUiThread {
                            synchronized(devices) { devices.add(dev) }
                            createGrid()
                        }
                    }
                    dialog.setOnDismissListener {
                        // If not set, return back
                        if (dev.channels == 0) {
                            runOnUiThread { closeActivity() }
                        }
                        currentDialog = null
                    }
                    dialog.setContentView(view)
                    setDialogWidth(this, dialog, 320.0f)
                    dialog.show()
                    currentDialog = dialog
                }
            }
    }

    /** Share device through QR code dialog */
    fun shareDevice() {
        runOnUiThread {
            // The device to share is the item itself, or for a view the selected tile's: by child
            // index for a ViewItem, or the cloud device owning the tile's camera for a
            // CloudViewItem. Without one, no dialog shows.
            val dev = if(currentItem is DeviceItem) {
                currentItem as DeviceItem
            } else {
                if (currentItem is ViewItem) {
                    val cell = currentFragment.selectedChild
                    val children = (currentItem as ViewItem).view.children
                    if (cell >= 0 && cell < children.size)
                        children[cell].viewChannel.device
                    else null
                } else if(currentItem is CloudViewItem) {
                    val cell = currentFragment.selectedChild
                    val cloudID = devices.getOrNull(cell)?.cloudID
                    (currentItem as CloudViewItem).devs.firstOrNull { d -> d.cameras.any { it.camera_id == cloudID } }
                } else
                    null
            }

            dev?.let {
                val dialog = Dialog(this)
                val dialogView = layoutInflater.inflate(R.layout.share_device_qr_dialog, null)
                val imageView = dialogView.findViewById<ImageView>(R.id.qr_code_image)

                dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {

                    dialog.dismiss()
                }
                dialog.setOnDismissListener {
                    // If not set, return back
                    if(dev.channels ==0) {
                        runOnUiThread { closeActivity() }
                    }
                    currentDialog = null
                }
                dialog.setContentView(dialogView)
                setDialogWidth(this, dialog, 320.0f)
                val window = dialog.window
                window?.let {
                    val screenSize = WindowManager.LayoutParams().apply { copyFrom(it.attributes) }
                    val size = Point()
                    // The QR bitmap is a square as wide as the screen.
                    it.windowManager.defaultDisplay.getSize(size)

                    val ipAddrAndPort = when(dev.connectionType) {
                        ConnectionType.IP.type -> if(dev.mediaPort != 0) "${dev.addressIP}:${dev.mediaPort}" else dev.addressIP
                        ConnectionType.MAC.type -> dev.addressMAC
                        ConnectionType.ID.type -> dev.addressID
                        else -> ""
                    }
                    // The QR text is login;password;address, where address is ip[:port] for IP (no
                    // port when it is 0), the MAC, or the ID.
                    val qrString = "${dev.login};${dev.password};$ipAddrAndPort"

                    val creator = QRCodeCreator()
                    val bitmap = creator.createBitmap(this, qrString, size.x, size.x)
                    bitmap?.let {
                        imageView.setImageBitmap(it)
                    }
                }
                dialog.show()
                currentDialog = dialog
            }
        }
    }

    /**
     * Share is hidden for views without a selection, the virtual group and TuyaDeviceItems;
     * advanced settings only for device items; add-to-cloud only for local MAC devices; alarms
     * only in landscape for a selected cloud camera with cloud snapshots.
     */
    private fun showPopupMenu(v: View) {
        popupMenu = PopupMenu(ContextThemeWrapper(this, R.style.ZenleroMenuPopup), v)
        popupMenu!!.inflate(R.menu.video_stream_menu)
        val isHHDevice = (currentItem is DeviceItem &&
                (arrayOf(SdkType.VIRTUAL.type, SdkType.HH.type, SdkType.DAHUA.type, SdkType.IMOU.type).contains((currentItem as DeviceItem).sdkType)))
        if((findViewById<SplitterLayout>(R.id.splitter).selectedChild == -1 && currentItem !is DeviceItem) ||
                isHHDevice ||
                currentItem is TuyaDeviceItem)
        {
            popupMenu?.menu?.findItem(R.id.share_device)?.let {
                it.isVisible = false
            }
        }
        popupMenu?.menu?.findItem(R.id.advanced_settings)?.let {
            it.isVisible = currentItem is DeviceItem
        }
        popupMenu?.menu?.findItem(R.id.add_to_cloud)?.let {
            it.isVisible = currentItem !is CloudDeviceItem && (currentItem is DeviceItem) && ((currentItem as DeviceItem).connectionType == ConnectionType.MAC.type)
        }
        popupMenu?.menu?.findItem(R.id.alarms)?.let {
            it.isVisible = if(findViewById<SplitterLayout>(R.id.splitter).selectedChild >= 0 && currentItem is CloudDeviceItem) {
                val dev = (currentItem as CloudDeviceItem).cameras?.get(findViewById<SplitterLayout>(R.id.splitter).selectedChild)
                dev?.camera_has_cloud_snapshots == true && isLandscapeMode
            } else
                false
        }
        // Clicks go to showPopupMenuItemClick in the companion.
        popupMenu?.setOnMenuItemClickListener {
                item: MenuItem -> showPopupMenuItemClick(this, item)
            }
        popupMenu?.menu?.findItem(R.id.display_fisheye_mode)?.let {
            it.isChecked = AppSettings.getInstance(this).fisheyeMode
        }
        showFishEyeMenuIfNeed()

        // Dismissing restores fullscreen in landscape.
        popupMenu?.setOnDismissListener { menu ->
            // respond to popup being dismissed
            if (isLandscapeMode) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        popupMenu?.show()
    }

    fun showFishEyeMenuIfNeed() {
        // The fisheye entry shows only for a selected slot whose device supports fisheye.
        val mi = popupMenu?.menu?.findItem(R.id.display_fisheye_mode)
        val selectedChild = currentFragment.selectedChild
        if (selectedChild >= 0) {
            if(mi != null) {
                val devInterface = devInterfaces[selectedChild]
                mi.setVisible(devInterface != null && devInterface.is_supporting_fisheye())
            }
        } else {
            if(mi != null)
                mi.setVisible(false)
        }
    }

    /**
     * Direction buttons send doPtzSimple with an angle on press and the same angle with true on
     * release: up 0, right 90, down 180, left 270. Returning true keeps the gesture, so the
     * release arrives. Zoom buttons send one step per click.
     */
    private fun initPTZButtons() {
        val directionPTZCallback : (Double) -> View.OnTouchListener = {angle ->

            View.OnTouchListener { v: View?, event: MotionEvent? ->
                val selectedChild = currentFragment.selectedChild
                if (selectedChild >= 0) {
                    val devInterface = devInterfaces[selectedChild]
                    if(event?.action == MotionEvent.ACTION_DOWN) {
                        devInterface?.doPtzSimple(angle, false)
                    } else if (event?.action == MotionEvent.ACTION_UP) {
                        devInterface?.doPtzSimple(angle, true)
                    }
                }
                true
            }
        }
        val zoomCallback : (Boolean) -> View.OnClickListener = {plus: Boolean ->

            View.OnClickListener { v: View? ->
                val selectedChild = currentFragment.selectedChild
                if (selectedChild >= 0) {
                    val devInterface = devInterfaces[selectedChild]
                    devInterface?.doPtzZoomSimple(plus)
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.ptz_down_landscape).setOnTouchListener(directionPTZCallback(180.0))
        findViewById<AppCompatImageView>(R.id.ptz_down_portrait).setOnTouchListener(directionPTZCallback(180.0))
        findViewById<AppCompatImageView>(R.id.ptz_up_landscape).setOnTouchListener(directionPTZCallback(0.0))
        findViewById<AppCompatImageView>(R.id.ptz_up_portrait).setOnTouchListener(directionPTZCallback(0.0))
        findViewById<AppCompatImageView>(R.id.ptz_left_landscape).setOnTouchListener(directionPTZCallback(270.0))
        findViewById<AppCompatImageView>(R.id.ptz_left_portrait).setOnTouchListener(directionPTZCallback(270.0))
        findViewById<AppCompatImageView>(R.id.ptz_right_landscape).setOnTouchListener(directionPTZCallback(90.0))
        findViewById<AppCompatImageView>(R.id.ptz_right_portrait).setOnTouchListener(directionPTZCallback(90.0))

        findViewById<AppCompatImageView>(R.id.ptz_plus_zoom_landscape).setOnClickListener(zoomCallback(true))
        findViewById<AppCompatImageView>(R.id.ptz_plus_zoom_portrait).setOnClickListener(zoomCallback(true))
        findViewById<AppCompatImageView>(R.id.ptz_minus_zoom_landscape).setOnClickListener(zoomCallback(false))
        findViewById<AppCompatImageView>(R.id.ptz_minus_zoom_portrait).setOnClickListener(zoomCallback(false))

    }

    fun cleanFishEyeType() {
        // Clears every fisheye button's selection on the UI thread.
        runOnUiThread {
            findViewById<AppCompatImageView>(R.id.fisheye_type1).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type2).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type3).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type4).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type5).setSelected(false)
        }
    }

    /**
     * Toggles: choosing the selected type ends fisheye, another type starts it. PTZ is switched
     * off, and its button is enabled only when fisheye ends. Default has no button, so it turns
     * fisheye off in the UI, re-enables PTZ and sends set_fisheye_type(Default).
     */
    private fun setFishEyeType(type: FishEyeTypes) {
        val selectedChild = currentFragment.selectedChild
        val chosenView = when(type) {
            FishEyeTypes.Sphere -> findViewById<AppCompatImageView>(R.id.fisheye_type1)
            FishEyeTypes.Cylinder -> findViewById<AppCompatImageView>(R.id.fisheye_type2)
            FishEyeTypes.View2 -> findViewById<AppCompatImageView>(R.id.fisheye_type3)
            FishEyeTypes.View4 -> findViewById<AppCompatImageView>(R.id.fisheye_type4)
            FishEyeTypes.Cylinder_Out -> findViewById<AppCompatImageView>(R.id.fisheye_type5)
            FishEyeTypes.Default -> null
        }

        val selected = chosenView?.isSelected() ?: false

        cleanFishEyeType()

        chosenView?.setSelected(!selected)
        isPTZenabled = false
        findViewById<AppCompatImageView>(R.id.ptz_button).setEnabled(chosenView == null || selected)
        currentFragment.fisheyeMode = !selected && chosenView != null

        if(selectedChild >= 0) {
            if(selected) {
                val devInterface = devInterfaces[selectedChild]
                devInterface?.exit_fisheye_mode()
            } else {
                 val devInterface = devInterfaces[selectedChild]
                devInterface?.set_fisheye_type(type)
            }
        }
    }

    fun showFishEyeIfNeed() {
        // devInterfaces[-1] is null, so with no selection the controls hide.
        runOnUiThread {
            val selectedChild = currentFragment.selectedChild
            val devInterface = devInterfaces[selectedChild]
            if (devInterface?.is_fisheye_enabled() ?: false && selectedChild >= 0) {
                findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.GONE
            }
        }
    }

    fun showCloudPlaybackIfNeed() {
       // The cloud toggle shows for cloud items with a selection. When it first appears it is
       // checked if the camera records to the cloud; later calls keep the user's choice. Hiding
       // also unchecks it, so the next appearance starts from the default again.
       runOnUiThread {
           val selectedChild = currentFragment.selectedChild

           val is_allowed_cloud = (currentItem is CloudDeviceItem || currentItem is CloudViewItem)
           val shouldShow = is_allowed_cloud && (selectedChild >= 0)

           val dev_intf = getCurrentCloudCamera()

           if(shouldShow) {
               if(cloudPlaybackItem?.isVisible == false) {
                   cloudPlaybackItem?.isChecked = dev_intf?.camera_has_cloud_recording ?: false
               }

               cloudPlaybackItem?.isVisible = true
               findViewById<AppCompatImageView>(R.id.landscape_archive).visibility = View.VISIBLE

           } else {
               cloudPlaybackItem?.isVisible = false
               cloudPlaybackItem?.isChecked = false
               findViewById<AppCompatImageView>(R.id.landscape_archive).visibility = View.GONE
           }

           cloudPlaybackItem?.setIcon(if(cloudPlaybackItem?.isChecked ?: false) R.drawable.cloud_checked else R.drawable.cloud_default)

           findViewById<AppCompatImageView>(R.id.landscape_archive).setImageDrawable(cloudPlaybackItem?.icon)
       }
    }

    /**
     * Times are epoch seconds. The strip moves to the start unless skipped, the device or cloud
     * player plays the range, and the sound setting is reapplied to whichever player is now
     * current.
     */
    fun playArchive(datetimeFrom: Long, datetimeTo: Long, skipSnapshotsUpdate: Boolean = false) {
        // Cloud playback only when its menu item is shown and checked
        var play_from_cloud = true
        if( (cloudPlaybackItem?.isVisible == false) || (cloudPlaybackItem?.isChecked == false) ) {
            play_from_cloud = false
        }

        val selectedChild = currentFragment.selectedChild

        if(!skipSnapshotsUpdate)
            playbackPreviewImageAdapter?.updateSnapshots(datetimeFrom * 1000L)

        if(!play_from_cloud) {
            hideCloudFragment()
            if(selectedChild >= 0) {
                devInterfaces[selectedChild]?.playArchive(datetimeFrom, datetimeTo)
            }
        } else {
            // showCloudFragment pauses the tiles and copies the slot's time shifts before cloud
            // play starts.
            this.showCloudFragment()
            cloudDevArchive.playArchive(datetimeFrom, datetimeTo)
        }

        switchSound(isSoundOn)
    }

    companion object {

        /**
         * Returns false for ids it does not know, so the menu treats them as unhandled.
         */
        private fun showPopupMenuItemClick(activity: VideoStreamActivity, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.advanced_settings -> {
                    synchronized(activity.devices) {
                        if(activity.devices.size > 0) {
                            val intent = Intent(activity, AdvancedDeviceSettingsActivity::class.java)
                            // device_item matches currentItem's subclass. Cloud and Tuya items
                            // take currentItem's fields first, then slot 0's fields are copied
                            // over, restoring the earlier sdkType unless it was UNKNOWN.
                            var device_item = when (activity.currentItem) {
                                is CloudDeviceItem -> CloudDeviceItem()
                                is TuyaDeviceItem -> TuyaDeviceItem()
                                else -> DeviceItem()
                            }

                            if ((device_item is CloudDeviceItem) || (device_item is TuyaDeviceItem)) {
                                device_item.copyFrom(activity.currentItem)
                            }

                            val selectedType = device_item.sdkType
                            device_item.copyFrom(activity.devices[0])
                            if(selectedType != SdkType.UNKNOWN.type) {
                                device_item.sdkType = selectedType
                            }

                            intent.putExtra(
                                "curent_device_intent_name",
                                device_item
                            )

                            // Slot 0's live connection is passed only while a grid runs; DISABLED
                            // passes null.
                            var dev_connection = when(activity.state) {
                                SplitterState.LIVE,
                                SplitterState.ARCHIVE,
                                SplitterState.LIVE_MULTI -> activity.devInterfaces[0]?.getConnection()
                                else -> null
                            }

                            intent.putExtra(
                                "device_connection_intent_name",
                                dev_connection
                            )
                            // Request 1; the result is handled in onActivityResult by its result
                            // code.
                            activity.startActivityForResult(intent, 1)
                        }
                    }
                }
                R.id.alarms -> {
                    activity.openSnapshotsActivity()
                }

                R.id.display_fisheye_mode -> {
                    val settings = AppSettings.getInstance(activity)

                    // Flips and saves the fisheye setting; turning it off resets to Default, then
                    // the fisheye controls are checked again.
                    item.setChecked(!item.isChecked)
                    settings.fisheyeMode = item.isChecked
                    settings.save()
                    if(!item.isChecked) {
                        activity.setFishEyeType(FishEyeTypes.Default)
                    }
                    activity.showFishEyeIfNeed()
                }

                R.id.share_device -> {
                    activity.shareDevice()
                }

                R.id.add_to_cloud -> {
                    activity.addToCloud()
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Creates cloudDevArchive on the fragment's cloud texture with connection id 0; without a
     * texture it is left as it was. Its archive states drive the spinner, and success shows the
     * pause icon. Cloud devices also get their zone offset and time shift set.
     */
    internal fun initCloudFragment() {
        val cloudTexture = currentFragment.getCloudTexture()
        if (cloudTexture != null) {
            cloudDevArchive =
                DeviceVirtual(this, 0, cloudTexture, SdkType.VIRTUAL)
            cloudDevArchive.setLoadArchiveListener(object : IDevice.LoadArchiveListener {
                override fun onState(loadArchiveState: IDevice.LoadArchiveState) {
                    runOnUiThread {
                        when (loadArchiveState) {
                            IDevice.LoadArchiveState.LOADING -> {
                                startLoadingAnimation()
                            }
                            IDevice.LoadArchiveState.SUCCESS -> {
                                findViewById<AppCompatImageView>(R.id.play_button).setImageResource(
                                    R.drawable.pause1
                                )
                                stopLoadingAnimation()
                            }
                            IDevice.LoadArchiveState.ERROR -> {
                                stopLoadingAnimation()
                            }
                            else -> {
                            }
                        }
                    }
                }
            })
            val cloudItem = currentItem
            if (cloudItem is CloudDeviceItem) {
                cloudDevArchive.cloudTimezoneShift = getTimezoneShift(cloudItem)
                cloudDevArchive.initTimeShift()
            }
        }
    }

    /**
     * Copies the time shifts of the selected slot's device (any IDevice, whatever the name) to the
     * cloud player, switches the time bar to cloudTimeGetter and pauses every tile.
     */
    private fun showCloudFragment() {
        currentFragment.showCloudTexture()
        val selectedChild = currentFragment.selectedChild
        if (selectedChild >= 0) {
            val curTuyaDev = devInterfaces.get(selectedChild)
            cloudDevArchive.timezoneShift = curTuyaDev?.timezoneShift
            cloudDevArchive.userDeviceTimeShift = curTuyaDev?.userDeviceTimeShift
            cloudDevArchive.cloudTimezoneShift = curTuyaDev?.cloudTimezoneShift
        }
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentTimeGetter(cloudTimeGetter)
        pauseAll(true)
    }

    /**
     * Reverse of showCloudFragment: stops the cloud player, restores localTimeGetter and resumes
     * every tile.
     */
    private fun hideCloudFragment() {
        currentFragment.hideCloudtexture()
        cloudDevArchive.stop()
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentTimeGetter(localTimeGetter)
        pauseAll(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        // Acts on the result code only. 1 is passed on; 15 returns the chosen email with this
        // item's MAC and credentials and closes; 27 is passed on and closes; 28 enters ARCHIVE and
        // plays from the returned snapshot time.
        when (resultCode) {
            1 -> {
                setResult(1)
            }
            15 -> {
                if (data != null) {
                    val devItem = currentItem as DeviceItem
                    val intent: Intent = Intent().apply {
                        putExtra(
                            "user_email_intent_name",
                            data.getStringExtra("user_email_intent_name")
                        )
                        putExtra("mac_intent_name", devItem.addressMAC)
                        putExtra("login_intent_name", devItem.login)
                        putExtra("password_intent_name", devItem.password)
                    }
                    setResult(15, intent)
                    closeActivity()
                }
            }
            27 -> {
                setResult(27)
                closeActivity()
            }
            28 -> {
                when (state) {
                    SplitterState.ARCHIVE -> {
                    }
                    else -> {
                        state = SplitterState.ARCHIVE
                    }
                }
                // A missing extra gives 0 and nothing plays; the time arrives in ms and plays for
                // a day from that second.
                when (val timestamp = data?.getLongExtra("snapshots_time_intent_name", 0)) {
                    null, 0L -> {
                    }
                    else -> {
                        skipRestartOnce = true
                        playArchive(timestamp!! / 1000, timestamp / 1000 + 86400)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Target of single-tile actions: the cloud player while visible, else the selected slot's
     * device, else null.
     */
    val currentDev: IDevice? get() {
        val selectedChild = currentFragment.selectedChild
        val splitter = findViewById<SplitterLayout>(R.id.splitter)
        val resultDev = when {
            splitter != null && splitter.isCloudVisible() -> {
                cloudDevArchive
            }
            selectedChild >= 0 -> {
                devInterfaces.get(selectedChild)
            }
            else -> {
                null
            }
        }
        return resultDev
    }

    fun addToCloud() {
        // No account: result 16 and close. One account: result 15 with its login plus the item's
        // MAC and credentials, then close. Several: ChooseAccountActivity, whose result 15
        // onActivityResult forwards.
        val appSettings = AppSettings.getInstance(this)
        when (appSettings.accounts.size) {
            0 -> {
                setResult(16)
                closeActivity()
            }
            1 -> {
                val devItem = currentItem as DeviceItem
                val intent: Intent = Intent().apply {
                    putExtra(
                        "user_email_intent_name",
                        appSettings.accounts[0].login
                    )
                    putExtra("mac_intent_name", devItem.addressMAC)
                    putExtra("login_intent_name", devItem.login)
                    putExtra("password_intent_name", devItem.password)
                }
                setResult(15, intent)
                closeActivity()
            }
            else -> {
                 startActivityForResult(
                        Intent(
                            this,
                            ChooseAccountActivity::class.java
                        ), 1
                    )
            }
        }
    }

    fun setIntercomModeIfNeed() {
        // Intercom and doorbell TuyaDeviceItems swap PTZ for the door button, disabled for
        // doorbells, and call setLiveMode(false); every other item shows PTZ and hides the door
        // button.
        when (currentItem) {
            is TuyaDeviceItem -> {
                val devItem = currentItem as TuyaDeviceItem
                when (devItem.deviceType) {
                    in (intArrayOf(
                        DeviceType.INTERCOM.type,
                        DeviceType.DOORBELL.type
                    ).toTypedArray()
                            ) -> {
                        findViewById<ConstraintLayout>(R.id.bottom_button_block).visibility =
                            View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.door_button).visibility = View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.door_button).isEnabled =
                            devItem.deviceType != DeviceType.DOORBELL.type
                        findViewById<AppCompatImageView>(R.id.ptz_button).visibility = View.GONE
                        findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false)
                    }
                    else -> {
                        findViewById<ConstraintLayout>(R.id.bottom_button_block).visibility =
                            View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.door_button).visibility = View.GONE
                        findViewById<AppCompatImageView>(R.id.ptz_button).visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                findViewById<ConstraintLayout>(R.id.bottom_button_block).visibility =
                    View.VISIBLE
                findViewById<AppCompatImageView>(R.id.door_button).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.ptz_button).visibility = View.VISIBLE
            }
        }
    }

    fun enableSoundIfNeeded() {
        // Doorbells turn sound on whenever LIVE is entered.
        val currentDev = this@VideoStreamActivity.currentDev
        if (currentDev is DeviceTuya) {
            when (currentDev.getDeviceType()) {
                DeviceType.DOORBELL.type -> {
                    switchSound(true)
                }
            }
        }
    }

    /**
     * Seconds east of UTC for the item's zone id, with DST if in effect now; a zone at +3600 s
     * with one hour of DST gives 7200 in summer. An unknown id resolves to GMT, giving 0.
     */
    fun getTimezoneShift(device: CloudDeviceItem): Long {
        val tz = TimeZone.getTimeZone(device.timezone)
        val seconds = if (tz.inDaylightTime(Date())) {
            (tz.rawOffset + tz.getDSTSavings()) / 1000L
        } else {
            (tz.rawOffset /1000L)
        }
        return seconds
    }

    private fun suggestUserOldMacUpgrade(): Boolean {
        val appSettings = AppSettings.getInstance(this)
        val result =
            currentItem is DeviceItem && (currentItem as DeviceItem).sdkType == SdkType.FUN.type && // if current device is MAC-based
                    appSettings.canSuggestOldMacUpgrade()
        if (result) {
            runOnUiThread {
                try {
                    appSettings.lastOldMacUpgradeSuggest = Calendar.getInstance().timeInMillis
                    appSettings.save()

                    val dialog = Dialog(this)
                    val view: View =
                        layoutInflater.inflate(R.layout.suggest_upgrade_dialog, null)
                    val positiveBtn = view.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                    positiveBtn.setOnClickListener { v ->
                        val intent: Intent =
                            Intent(this, DeviceFirmwareUpgradeActivity::class.java).apply {
                                putExtra("curent_device_intent_name", devices[0])
                                putExtra(
                                    "device_connection_intent_name",
                                    devInterfaces[0]?.getConnection() as Serializable?
                                )
                            }
                        startActivityForResult(intent, 1)
                        dialog.dismiss()
                    }
                    val negativeBtn = view.findViewById<View>(R.id.negative_btn)
                    negativeBtn.setOnClickListener { v ->
                        dialog.dismiss()
                    }
                    dialog.setContentView(view)
                    stayVisibleLandscapeMenu()
                    dialog.setOnDismissListener { dlg ->
                        if (isLandscapeMode) {
                            this.window.decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                            prolongLandscapeMenu()
                        }
                        setCurrentDialog(null)
                    }
                    setDialogWidth(this, dialog)
                    dialog.show()
                    setCurrentDialog(dialog)
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
        }
        return result
    }

    private fun suggestUserFirmwareUpgrade() : Boolean{
        val settings = AppSettings.getInstance(this@VideoStreamActivity)

        val res = (currentItem is DeviceItem) &&
                (currentItem as DeviceItem).sdkType == SdkType.FUN.type &&
                (settings.canSuggestFirmwareUpgrade())

        if (res){
            settings.lastFirmwareUpgradeSuggest = Calendar.getInstance().timeInMillis
            settings.save()

            doAsync {
                val response = CloudApiManager.getInstance(this@VideoStreamActivity).zenleroAPI.probeDevice(
                    DeviceHwidRequest(macStrToLong(devices[0].addressMAC)))
                    .execute()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val err = CloudError.getByValue(body.error_code)
                        if (err == CloudError.SUCCESS) {
                            val fu = FirmwareUtils(this@VideoStreamActivity)
                            val fwResult = fu.postRequest(body.device_udid, body.firmware_board,
                                    body.firmware_stamp, settings.firmwareVendorName)
                            val inFormat = SimpleDateFormat("yyyy-MM-dd")

                            if (inFormat.parse(body.firmware_date) !=
                                    inFormat.parse(fu.getFirmwareDateFromJson(fwResult))) {
                                runOnUiThread {
                                    if (!body.cloud_module_is_latest) {
                                        val dialog = Dialog(this@VideoStreamActivity)
                                        val dialogView = layoutInflater.inflate(R.layout.suggest_upgrade_dialog, null)

                                        dialogView.findViewById<View>(R.id.positive_btn).setOnClickListener {
                                            val fwIntent = Intent(this@VideoStreamActivity, DeviceFirmwareUpgradeActivity::class.java)
                                            fwIntent.putExtra("curent_device_intent_name", devices[0])
                                            fwIntent.putExtra("device_connection_intent_name", devInterfaces[0]?.getConnection())
                                            startActivityForResult(fwIntent, 1)
                                            dialog.dismiss()
                                        }
                                        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                                            dialog.dismiss()
                                        }

                                        dialog.setContentView(dialogView)

                                        stayVisibleLandscapeMenu()

                                        dialog.setOnDismissListener {
                                            if(isLandscapeMode){
                                                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

                                                prolongLandscapeMenu()
                                            }

                                            currentDialog = null
                                        }

                                        setDialogWidth(this@VideoStreamActivity, dialog)

                                        try {
                                            dialog.show()
                                            currentDialog = dialog
                                        }
                                        catch (e: Exception) {
                                            Log.e(TAG, "suggestUserFirmwareUpgrade create dialog error $e!")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return res
    }

    /**
     * 16:9 unless the device is HH or a TERMINAL type; cloud views decide by the selected tile's
     * device, and all other items are 16:9.
     */
    fun is16w9h(): Boolean {
        return when (currentItem) {
            is CloudDeviceItem ->
                (currentItem as CloudDeviceItem).let { it.sdkType != SdkType.HH.type && it.deviceType != DeviceType.TERMINAL.type }

            is CloudViewItem -> {
                // The selected tile's device is found by its cloud ID; an out-of-range or negative
                // selection, or no match, falls through to 16:9.
                val selected = currentFragment.selectedChild
                val cloudID = devices.getOrNull(selected)?.cloudID
                val dev = (currentItem as CloudViewItem).devs.firstOrNull { d -> d.cameras.any { it.camera_id == cloudID } }

                !(dev != null && (dev.sdkType == SdkType.HH.type || dev.deviceType == DeviceType.TERMINAL.type))
            }

            else -> true
        }
    }

    fun showSnapshotsButton(state: Boolean){
        // The parameter shadows the state property inside this method. INVISIBLE keeps the
        // button's space while it is hidden.
        runOnUiThread {
            if (state){
                // Slide the button in from its own width to the right
                findViewById<AppCompatImageView>(R.id.snapshots_button).translationX = findViewById<AppCompatImageView>(R.id.snapshots_button).width.toFloat()
                findViewById<AppCompatImageView>(R.id.snapshots_button).apply {
                    visibility = View.VISIBLE
                    animate()
                        .translationX(0.toFloat())
                        .setListener(null)
                        .setDuration(500)
                        .start()
                }
            }
            else
                findViewById<AppCompatImageView>(R.id.snapshots_button).visibility = View.INVISIBLE
        }
    }

    /**
     * Built once in onCreate. Left DPAD hides the sheet; other key downs go to the dialog, key ups
     * are reported unhandled, and a null event counts as handled.
     */
    fun initBottomSnapshotsSheetMenu(){
        val inflater = layoutInflater
        val bottomSheetLayout = inflater.inflate(R.layout.simple_bottom_sheet, null)
        bottomSnapshotsSheetMenu = bottomSheetLayout.findViewById(R.id.bottom_menu)

        bottomSnapshotsSheetDialog = BottomSheetDialog(this)
        bottomSnapshotsSheetDialog.setOnKeyListener { _, keyCode, keyEvent ->
            keyEvent?.let {
                if (it.keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    bottomSnapshotsSheetDialog.hide()

                if (it.action == KeyEvent.ACTION_DOWN) bottomSnapshotsSheetDialog.onKeyDown(keyCode, it) else false
            } ?: true
        }

        bottomSnapshotsSheetDialog.setContentView(bottomSheetLayout)
        // Open the sheet fully expanded
        bottomSnapshotsSheetDialog.setOnShowListener(object : DialogInterface.OnShowListener {

            override fun onShow(dialog: DialogInterface?) {
                (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
                    BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

        })

        // Save gets id 12 and Send id 11, the ids snapshotsMenuClickListener expects.
        bottomSnapshotsSheetMenuList.add(
                BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_save),
                        R.drawable.downloadarchive1,
                        12))
        bottomSnapshotsSheetMenuList.add(
                BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_send),
                        R.drawable.share,
                        11))

        bottomSnapshotsSheetAdapter = BottomMenuAdapter(this, bottomSnapshotsSheetMenuList)
        bottomSnapshotsSheetAdapter.setOnMenuClickedListener(snapshotsMenuClickListener)

        bottomSnapshotsSheetMenu?.adapter = bottomSnapshotsSheetAdapter

        bottomSnapshotsSheetMenu?.apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@VideoStreamActivity)
            adapter = bottomSnapshotsSheetAdapter
        }

        bottomSnapshotsSheetDialog.hide()
    }

    /**
     * Passes the tuyaId, or the cloud camera ID, with the current time in ms and the aspect ratio;
     * results are handled in onActivityResult.
     */
    fun openSnapshotsActivity(){
        val intent = Intent(this@VideoStreamActivity, SnapshotsActivity::class.java)
        if(currentItem is TuyaDeviceItem){
            val curTime = currentDev?.let {
                it.getCurrentTime()
            } ?: Date().time / 1000

            intent.putExtra("tuya_device_id_intent_name", (currentItem as TuyaDeviceItem).tuyaId)
            intent.putExtra("snapshots_time_intent_name", curTime * 1000)
            intent.putExtra("ratio_type_intent_name", RatioType.W16H9)
        }
        else {
            intent.putExtra("cloud_camera_id_intent_name", cloudDevArchive.cameraID)
            intent.putExtra("snapshots_time_intent_name", cloudDevArchive.getCurrentTime() * 1000)
            intent.putExtra("ratio_type_intent_name", if(is16w9h()) RatioType.W16H9 else RatioType.W1H1)
        }

        startActivityForResult(intent, 1)
    }

    /**
     * For an ITuyaInterface device on battery, shows the level icon now and on every update from
     * the battery listener; otherwise hides it.
     */
    public fun showBatteryIndicatorIfNeeded() {
        val currentDev = this@VideoStreamActivity.currentDev
        if (currentDev is ITuyaInterface) {
            fun updateBatteryIndicator(
                level: Int,
                supplyType: ITuyaInterface.SupplyType,
            ) {
                batteryIndicatorItem?.isVisible = currentDev.isBatteryDevice()
                // Ranges share their edges and the first match wins: 20 gives battery20, 21 gives
                // battery40, 80 gives batter80, and 81 and up or a negative level gives
                // battery100.
                batteryIndicatorItem?.setIcon(when (level) {
                    in 0..20 -> R.drawable.battery20
                    in 20..40 -> R.drawable.battery40
                    in 40..60 -> R.drawable.battery60
                    in 60..80 -> R.drawable.batter80
                    else -> R.drawable.battery100
                })
                var color = when (supplyType) {
                    ITuyaInterface.SupplyType.NO_SUPPLY -> ContextCompat.getColor(this,
                        R.color.battery_default_color)
                    ITuyaInterface.SupplyType.BATTERY -> ContextCompat.getColor(this,
                        R.color.battery_default_color)
                    ITuyaInterface.SupplyType.CHARGING -> ContextCompat.getColor(this,
                        R.color.battery_charging_color)
                }
                // Below 20 and not charging uses the low-charge color, e.g. a level of 15 on
                // BATTERY.
                if (level < 20 && supplyType != ITuyaInterface.SupplyType.CHARGING) {
                    color = ContextCompat.getColor(this, R.color.battery_low_charge_color)
                }
                // BlendModeColorFilter needs API 29; older versions use the PorterDuff call.
                if (Build.VERSION.SDK_INT >= 29) {
                    batteryIndicatorItem?.icon?.colorFilter =
                        BlendModeColorFilter(color, BlendMode.SRC_ATOP)
                } else {
                    batteryIndicatorItem?.icon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
                batteryIndicatorItem?.isVisible = true
            }

            val batteryListener = ::updateBatteryIndicator
            val device: ITuyaInterface = currentDev
            if (device.isBatteryDevice()) {
                device.setBatteryListener(object : ITuyaInterface.BatteryListener {
                    override fun onBatteryState(percent: Int, supplyType: ITuyaInterface.SupplyType) = batteryListener(percent, supplyType)
                })
                batteryListener(device.getBatteryLevel(), device.getSupplyType())
            } else {
                batteryIndicatorItem?.isVisible = false
            }
        }
    }

    public fun getCurrentCloudCamera(): CameraCloud? {
        // null without a selection or for items that are not cloud items.
        val childIndex = currentFragment.selectedChild
        if (childIndex >= 0) {
            return when (currentItem) {
                is CloudViewItem -> {
                    val typedItem = currentItem as CloudViewItem
                    // For a view item the index picks a tile and its camera is found by the
                    // tile's cloud ID; for a device item it picks the camera directly.
                    if (devices.size > childIndex) {
                            val cloudID = devices[childIndex].cloudID
                            typedItem.devs.flatMap { it.cameras }.firstOrNull { it.camera_id == cloudID } as CameraCloud?
                    } else {
                        null
                    }
                }

                is CloudDeviceItem -> {
                    val typedItem = currentItem as CloudDeviceItem
                    if (typedItem.cameras.size > childIndex) {
                        typedItem.cameras[childIndex] as CameraCloud
                    } else {
                        null
                    }
                }

                else -> null
            }
        }
        return null
    }

    /**
     * Cancels a pending refresh and refreshes now.
     */
    fun startRefreshTimer() {
        refreshTimerTask?.cancel()
        refreshTimer()
    }

    /**
     * Asks the adapter to refresh forward; its completion schedules the next call 5 seconds later
     * on a one-shot Timer, skipped while in the background.
     */
    fun refreshTimer() {
        if (playbackPreviewImageAdapter != null) {
            playbackPreviewImageAdapter!!.refreshForward {
                val timer = Timer("RefreshTimerTask", false)
                val timerTask = object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        if (!activityBackground) refreshTimer()
                    }
                    override fun cancel(): Boolean {
                        timer.cancel()
                        return super.cancel()
                    }
                }
                timer.schedule(timerTask, 5000L)
                refreshTimerTask = timerTask
            }
        }
    }

    public fun closeActivity() {
        // Stops the refresh cycle before finishing.
        refreshTimerTask?.cancel()
        finish()
    }

    /**
     * Sheet listing a DeviceTuya's channel names; position 0 selects channel 1. It opens fully
     * expanded, skips the collapsed step and can be swiped away.
     */
    fun initActiveChannelBottomDialog() {
        val content = layoutInflater.inflate(R.layout.simple_bottom_sheet, null)
        bottomActiveChannelSheetMenu = content.findViewById(R.id.bottom_menu)
        bottomActiveChannelSheetDialog = BottomSheetDialog(this)

        bottomActiveChannelSheetDialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (event != null) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    bottomActiveChannelSheetDialog.hide()
                }
                if (event.action == KeyEvent.ACTION_DOWN) bottomActiveChannelSheetDialog.onKeyDown(keyCode, event) else false
            } else {
                true
            }
        }
        bottomActiveChannelSheetDialog.setContentView(content)
        // Open the sheet fully expanded
        bottomActiveChannelSheetDialog.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog)
                .findViewById<FrameLayout>(R.id.design_bottom_sheet) as View
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }
        // Adapter
        bottomActiveChannelSheetAdapter = BottomMenuSimpleTextAdapter(this, mutableListOf())
        bottomActiveChannelSheetAdapter.onChosen = { position: Int, configName: String ->
            val currentDev = this@VideoStreamActivity.currentDev
            if (currentDev is DeviceTuya) {
                currentDev.setActiveChannel(position+1) {}
            }
            bottomActiveChannelSheetDialog.hide()
        }

        bottomActiveChannelSheetMenu?.adapter = bottomActiveChannelSheetAdapter
        bottomActiveChannelSheetMenu?.apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@VideoStreamActivity)
            adapter = bottomActiveChannelSheetAdapter
        }
        bottomActiveChannelSheetDialog.hide()
    }

    fun showChooseChannelDialog() {
        // The list is refilled from the current DeviceTuya each time; other devices get no sheet.
        runOnUiThread {
            val currentDev = this@VideoStreamActivity.currentDev
            if (currentDev is DeviceTuya) {
                bottomActiveChannelSheetAdapter.setList(currentDev
                    .getChannelNamesList()
                    .toCollection(ArrayList()))
                bottomActiveChannelSheetDialog.show()
            }
        }
    }

    override fun onHeartBeat(
        lLoginID: Int,
        ip: String?,
        serial: String?,
        userdata: Int,
    ) {
    }

    override fun onDisConnectStatus(
        lLoginID: Int,
        dvrip: String?,
        dvrport: Int,
        userdata: Int,
    ) {
    }
}
