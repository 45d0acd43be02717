package com.zenlero.cloudmanager

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.FishEyeTypes
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devices.PlaybackType
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.requestPermissions
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.util.TimerTask

/**
 * Handles the player's control buttons; each action checks the current SplitterState and the
 * selected channel before touching a device.
 */
class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    /**
     * Player modes: all channels live, one channel live, one channel in archive playback, or
     * controls inactive.
     */
    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED,
    }

    // Time bar zoom levels, cycled by the zoom button
    private val minutesOnScreen = intArrayOf(180, 60, 30)
    /**
     * Index into minutesOnScreen, kept in 0..2; 0 matches the 180-minute icon.
     */
    private var currentMinPos = 0
    private lateinit var state: SplitterState
    private lateinit var currentFragment: SplitterFragment

    private lateinit var currentItem: TreeItem
    private lateinit var devInterfaces: Map<Int, IDevice>
    private lateinit var currentPlaybackState: PlaybackType
    private var isSoundOn = false
    private var isIntercomOn = false
    private var isInRecState = false
    private var isSpeedUp = false
    private var isLandscapeMode = false
    private var notificationHideoutTimer: TimerTask? = null
    private var isPTZenabled = false

    private fun onZoomButtonClick(view: View) {
        // Zoom only applies to archive playback; in live view the click only keeps the landscape
        // menu open.
        if (!findViewById<TimeBarView>(R.id.timeBarView).getIsLive()) {
            // Cycles 180 -> 60 -> 30 -> 180 minutes, wrapping to 0 after the last entry.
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

    private fun toggleLiveQuality() {
        val item = currentFragment.selectedChild
        // A negative selectedChild means no channel is selected, so there is nothing to switch.
        if (item < 0) {
            return
        }

        when (state) {
            SplitterState.LIVE -> {
                val dev = devInterfaces[item]
                // A missing device counts as low quality, so the button is still marked as high.
                val isHighQuality = dev?.quality ?: false
                // The stream is stopped and restarted so the device opens it again at the other
                // quality.
                dev?.stop()
                dev?.play(!isHighQuality)
                findViewById<AppCompatImageView>(R.id.live_quality_button)?.isSelected = !isHighQuality
                prolongLandscapeMenu()
            }
            SplitterState.ARCHIVE -> {
                // In archive mode this button returns to live: the time bar jumps to now, playback
                // uses the preferred quality, and the state becomes LIVE.
                findViewById<TimeBarView>(R.id.timeBarView).setNowPosition()
                devInterfaces[item]?.play(AppSettings.getInstance(this).preferHighQuality)
                hideCloudFragment()
                setState(SplitterState.LIVE)
            }
            else -> {}
        }
    }

    private fun onPlaybackTypeButtonClick(view: View) {
        runOnUiThread { switchPlaybackType() }
    }

    private fun switchPlaybackType() {
        // Playback type is not switched for these SDK types; the click returns before the icons or
        // menu are touched.
        if (currentItem is DeviceItem &&
            arrayOf(SdkType.VIRTUAL.type, SdkType.HH.type, SdkType.DAHUA.type, SdkType.IMOU.type).contains((currentItem as DeviceItem).sdkType)
        ) {
            return
        }
        val item = currentFragment.selectedChild
        if (item >= 0) {
            val dev = devInterfaces[item]

            // Cycles REGULAR_AND_MOTION -> MOTION_ONLY -> ALARM_ONLY -> REGULAR_AND_MOTION. The
            // icon shows the newly chosen type; other values are left unchanged.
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

            // The device and the cloud archive get the same filter, and the time bar map is
            // cleared before reloading so ranges from the old filter are not kept.
            dev?.setCurrentPlaybackType(currentPlaybackState)
            cloudDevArchive.setCurrentPlaybackType(currentPlaybackState)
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
        if (!AppSettings.getInstance(this).ptzManualIsShowed) {
            showPTZDialog()
        }
        // Checked before the flip below, so live playback is started only when PTZ is being turned
        // on.
        if (!isPTZenabled) {
            runOnUiThread { playSelectedIfNotLive() }
        }
        setPTZenabled(!isPTZenabled)
        prolongLandscapeMenu()
    }

    private fun playSelectedIfNotLive() {
        val item = currentFragment.selectedChild
        if (item >= 0) {
            val dev = devInterfaces[item]
            if (dev != null && !dev.isLive) {
                devInterfaces[item]?.play()
            }
        }
    }

    private fun onOpenDoorClick(view: View) {
        // The listener is set before openDoor so the result is delivered; for non-Tuya devices it
        // is set but no door command is sent.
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
        // Demo accounts never get the menu.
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
        if (!hasPermission(permissions, this)) {
            // Each action uses its own request code: 1000 snapshot, 1001 live recording, 1004
            // intercom, 1005 archive recording.
            requestPermissions(permissions, this, 1000)
        } else {
            doSnapshot()
        }
        prolongLandscapeMenu()
    }

    private fun onRecClick(view: View) {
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
            if (isInRecState) {
                stopRec()
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected =
                    false
            } else if (item >= 0) {
                val dev = devInterfaces[item]
                // Reads as (dev != null && dev.isLive) || DeviceWifiKit || DeviceTuya, so those
                // two types are recorded even when not live.
                if (dev != null && dev.isLive || dev is DeviceWifiKit || dev is DeviceTuya) {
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
        if (state == SplitterState.LIVE || state == SplitterState.ARCHIVE) {
            switchSound(!isSoundOn)
        }
        prolongLandscapeMenu()
    }

    private fun onPlayClick(view: View) {
        if (currentFragment.selectedChild >= 0) {
            val dev = currentDev
            if (dev != null) {
                // Play and pause always reset the speed to normal and deselect the speed button.
                dev.setPlaySpeed(1.0f)
                findViewById<AppCompatImageView>(R.id.speed_button).isSelected = false
                if (dev.isPaused) {
                    dev.resume()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.pause1)
                } else {
                    dev.pause()
                    findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.play1)
                }
                setOrientationIcons(!isLandscapeMode)
            }
        }
        // In multi view, the pause state of device 0 decides whether all channels are paused or
        // resumed.
        if (state == SplitterState.LIVE_MULTI) {
            val dev0 = devInterfaces[0]
            if (dev0 != null) {
                if (dev0.isPaused) {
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
        if (state == SplitterState.ARCHIVE) {
            speedUp(!isSpeedUp)
        }
        prolongLandscapeMenu()
    }

    private fun onNotificationCloseClick(view: View) {
        // Cancels the pending auto-hide so it cannot fire after a manual close.
        notificationHideoutTimer?.cancel()
        findViewById<View>(R.id.activity_notification).visibility = View.GONE
    }

    private fun onMoveLeftClick(view: View) {
        findViewById<TimeBarView>(R.id.timeBarView).move(-1)
        prolongLandscapeMenu()
    }

    private fun onMoveRightClick(view: View) {
        findViewById<TimeBarView>(R.id.timeBarView).move(1)
        prolongLandscapeMenu()
    }

    private fun onBackClick(view: View) {
        // The activity closes only when backPressed reports there is nothing left to step back
        // from.
        if (backPressed()) {
            closeActivity()
        }
        prolongLandscapeMenu()
    }

    // Forwards touches to the content block
    private fun onControlsTouch(view: View, motionEvent: MotionEvent): Boolean {
        return findViewById<ConstraintLayout>(R.id.content_block).dispatchTouchEvent(motionEvent)
    }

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
}
