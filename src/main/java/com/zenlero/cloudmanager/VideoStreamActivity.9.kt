package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.appbar.AppBarLayout
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devices.isSupportedSdk
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL
    }
    enum class SplitterState{
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    private  lateinit var devices : List<DeviceItem>
    private var cloudPlaybackItem: MenuItem? = null
    private var isPTZenabled = false
    private var isLandscapeMode = false
    private var intentResultIsSet = false
    var currentDialog: Dialog? = null
    private lateinit var currentDialogType: CurrentDialog
    private lateinit var devInterfaces: MutableMap<Int, IDevice>
    private var popupMenu: PopupMenu? = null

    private lateinit var state : SplitterState
    private lateinit var currentFragment: SplitterFragment
    lateinit var currentItem : TreeItem
    private var playbackPreviewImageAdapter: PlaybackPreviewImageAdapter? = null

    /**
     * moves the timeline, buttons, pages and fisheye blocks between the portrait
     * and landscape containers for the new orientation
     * and restores the open dialog and PTZ controls
     */
    private fun applyConfiguration(newConfig: Configuration) {
        // Any open popup is closed before the app bar that holds its anchor is hidden or the
        // blocks are moved.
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
            // Each block was detached from its old parent above. addView throws
            // IllegalStateException for a view that still has a parent.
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
            // Only the visible error block is swapped to the container for the current
            // orientation. A hidden error stays hidden.
            if (findViewById<LinearLayout>(R.id.error_block).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.VISIBLE
            }
            setOrientationIcons(false)
        } else {
            // A null adapter gives null here, so the button stays hidden unless there is an
            // adapter with items.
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
            // The buttons are added before the timeline, so inside timeline_block they come first
            // in child order.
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
            // A height of 0 is MATCH_CONSTRAINT, so the container is sized by its constraints
            // again rather than filling the screen as set at 69.
            layoutParams.height = 0
            findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = layoutParams
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            isLandscapeMode = false
            if (findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE
            }
            setOrientationIcons(true)
            // The time bar position is scaled by 1000 before syncing, so a position of 90 is
            // passed as 90000.
            playbackPreviewImageAdapter?.syncTime(findViewById<TimeBarView>(R.id.timeBarView).getCurrentPos() * 1000)
        }
        // reopen the dialog that was shown before the rotation
        if (currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
            when (currentDialogType) {
                CurrentDialog.PTZ_MANUAL -> showPTZDialog()
                else -> {}
            }
        }
        // In simple mode the PTZ controls change only while PTZ is enabled. Otherwise their
        // current visibility is left as it is.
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
            // Outside simple mode both PTZ control sets stay hidden in either orientation.
            findViewById<ConstraintLayout>(R.id.ptz_landscape_controls).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.ptz_portrait_controls).visibility = View.GONE
        }
        showFishEyeIfNeed()
    }

    /**
     * stops and logs out all opened devices
     * @param saveSnapshots take the last snapshot of each device and save settings first
     */
    fun closeDevices(saveSnapshots: Boolean = true) {
        // The lock is on the map object itself, so every other user of devInterfaces must lock the
        // same instance.
        synchronized(devInterfaces) {
            // Last snapshots are requested while the devices are still running, before any of them
            // is stopped.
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
            // The archive is stopped even when no devices are open. After clear, backPressed
            // treats the activity as single-device.
            cloudDevArchive.stop()
            devInterfaces.clear()
            MacResolver.getInstance(this).freeAll()
        }
    }

    /**
     * @return true if the activity may be closed
     */
    fun backPressed(): Boolean {
        // While the time bar is in progress mode, back only shows the cancel dialog and never
        // closes.
        if (findViewById<TimeBarView>(R.id.timeBarView).getProgressBarMode()) {
            showCancelDialog()
        } else {
            if (state == SplitterState.DISABLED) return true
            // With one device or none, back closes. Result code 8 is set only if no result was set
            // earlier.
            if (state == SplitterState.LIVE_MULTI || devInterfaces.size <= 1) {
                if (!intentResultIsSet) setResult(8)
                return true
            }
            // With several devices in a single view, back returns to the multi view by clearing
            // the selection.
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
                // The enabled state stays on the menu item, so a demo account cannot open the
                // settings popup.
                item.isEnabled = !AppSettings.getInstance(this).isDemoAccount()
                // This is true for a shared cloud item or a Tuya item that is not owned. Either
                // case blocks the popup.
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
        // Virtual SDK items return here, so the toggle does not change and the archive is not
        // reloaded.
        if (currentItem is CloudDeviceItem && (currentItem as CloudDeviceItem).sdkType == SdkType.VIRTUAL.type) return
        synchronized(devices) {
            if (cloudPlaybackItem != null) {
                val selectedItem = currentFragment.getSelectedChild()
                // A selection of -1 means none and gives an unchecked state. A selection past the
                // end of the list leaves the state unchanged.
                if (devices.size > selectedItem) {
                    val shouldUseCloudPlayback = selectedItem >= 0 &&
                            isSupportedSdk(getSdkTypeFromInt(devices[selectedItem].getSdkType()))
                    if (selectedItem >= 0 && shouldUseCloudPlayback) {
                        cloudPlaybackItem!!.isChecked =
                            !cloudPlaybackItem!!.isChecked
                    } else {
                        cloudPlaybackItem!!.isChecked = false
                    }
                    // The landscape archive button mirrors the menu icon so both orientations show
                    // the same state.
                    cloudPlaybackItem!!.setIcon(if (cloudPlaybackItem!!.isChecked) R.drawable.cloud_checked else R.drawable.cloud_default)
                    findViewById<AppCompatImageView>(R.id.landscape_archive).setImageDrawable(
                        cloudPlaybackItem!!.icon
                    )
                }
            }
        }
        // The archive is reloaded even when there is no menu item or the selection was out of
        // range.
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
        // The params are set again so the changed percent is applied.
        findViewById<ConstraintLayout>(R.id.splitter_container).layoutParams = param
    }
}
