package com.zenlero.cloudmanager

import android.content.Intent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.FishEyeTypes
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.util.Collections

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    /**
     * Synchronized list; compound use such as a size check and then get(0) must also lock on it.
     */
    private val devices = Collections.synchronizedList(mutableListOf<DeviceItem>())

    private var popupMenu: PopupMenu? = null
    private var cloudPlaybackItem: MenuItem? = null
    private lateinit var currentItem: TreeItem

    private var isSoundOn = false
    private var playbackPreviewImageAdapter: PlaybackPreviewImageAdapter? = null


    private var state: SplitterState = SplitterState.LIVE
    private var currentFragment: SplitterFragment = SplitterFragment()

    private var devInterfaces = mapOf<Int, IDevice>()

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    fun showFishEyeMenuIfNeed() {
        val mi = popupMenu?.menu?.findItem(R.id.display_fisheye_mode)
        val selectedChild = currentFragment.getSelectedChild()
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

    private fun initPTZButtons() {
        // The angle runs clockwise from up: 0 up, 90 right, 180 down, 270 left. ACTION_DOWN starts
        // the move and ACTION_UP sends the stop flag.
        val directionPTZCallback : (Double) -> View.OnTouchListener = {angle ->

            View.OnTouchListener { v: View?, event: MotionEvent? ->
                val selectedChild = getCurrentFragment().getSelectedChild()
                // A negative index means no child is selected, and nothing is sent.
                if (selectedChild >= 0) {
                    val devInterface = getDevInterfaces()[selectedChild]
                    if(event?.action == MotionEvent.ACTION_DOWN) {
                        devInterface?.doPtzSimple(angle, false)
                    } else if (event?.action == MotionEvent.ACTION_UP) {
                        devInterface?.doPtzSimple(angle, true)
                    }
                }
                // Consuming the event is what keeps ACTION_UP coming to this listener, so the move
                // can be stopped.
                true
            }
        }
        val zoomCallback : (Boolean) -> View.OnClickListener = {plus: Boolean ->

            View.OnClickListener { v: View? ->
                val selectedChild = getCurrentFragment().getSelectedChild()
                if (selectedChild >= 0) {
                    val devInterface = getDevInterfaces()[selectedChild]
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

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    fun cleanFishEyeType() {
        runOnUiThread {
            findViewById<AppCompatImageView>(R.id.fisheye_type1).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type2).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type3).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type4).setSelected(false)
            findViewById<AppCompatImageView>(R.id.fisheye_type5).setSelected(false)
        }
    }

    private fun setFishEyeType(type: FishEyeTypes) {
        val selectedChild = currentFragment.getSelectedChild()
        val chosenView = when(type) {
            FishEyeTypes.Sphere -> findViewById<AppCompatImageView>(R.id.fisheye_type1)
            FishEyeTypes.Cylinder -> findViewById<AppCompatImageView>(R.id.fisheye_type2)
            FishEyeTypes.View2 -> findViewById<AppCompatImageView>(R.id.fisheye_type3)
            FishEyeTypes.View4 -> findViewById<AppCompatImageView>(R.id.fisheye_type4)
            FishEyeTypes.Cylinder_Out -> findViewById<AppCompatImageView>(R.id.fisheye_type5)
            FishEyeTypes.Default -> null
        }

        // Read the selection before cleanFishEyeType clears it; on the UI thread that call runs at
        // once, so reading later would always give false.
        val selected = chosenView?.isSelected() ?: false

        cleanFishEyeType()

        // Tapping the already selected type turns it off. Any other type becomes the only selected
        // one. Default selects nothing.
        chosenView?.setSelected(!selected)
        setPTZenabled(false)
        // PTZ stays available only while no fisheye type remains selected.
        findViewById<AppCompatImageView>(R.id.ptz_button).setEnabled(chosenView == null || selected)
        currentFragment.setFisheyeMode(!selected && chosenView != null)

        // Selection of a type is sent to the device. Deselection exits fisheye mode. Default is
        // never selected, so it always goes through set_fisheye_type.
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
        runOnUiThread {
            val selectedChild = currentFragment.getSelectedChild()
            val devInterface = devInterfaces[selectedChild]
            // A negative index finds no entry in the map, so the controls are hidden.
            if (devInterface?.is_fisheye_enabled() ?: false && selectedChild >= 0) {
                findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.GONE
            }
        }
    }

    fun showCloudPlaybackIfNeed() {
       runOnUiThread {
           val selectedChild = currentFragment.getSelectedChild()

           val is_allowed_cloud = (currentItem is CloudDeviceItem || currentItem is CloudViewItem)
           val shouldShow = is_allowed_cloud && (selectedChild >= 0)

           val dev_intf = getCurrentCloudCamera()

           if(shouldShow) {
               // The checked state is seeded from the camera only when the item goes from hidden
               // to shown, so a user toggle survives later refreshes while it stays shown.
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

           // The icon follows the checked state, and the landscape archive button mirrors the menu
           // icon.
           cloudPlaybackItem?.setIcon(if(cloudPlaybackItem?.isChecked ?: false) R.drawable.cloud_checked else R.drawable.cloud_default)

           findViewById<AppCompatImageView>(R.id.landscape_archive).setImageDrawable(cloudPlaybackItem?.icon)
       }
    }

    private fun playArchive(datetimeFrom: Long, datetimeTo: Long, skipSnapshotsUpdate: Boolean = false) {
        // Cloud playback only when its menu item is shown and checked
        var play_from_cloud = true
        // A null menu item fails both == false checks, so play_from_cloud then stays true.
        if( (cloudPlaybackItem?.isVisible == false) || (cloudPlaybackItem?.isChecked == false) ) {
            play_from_cloud = false
        }

        val selectedChild = currentFragment.getSelectedChild()

        if(!skipSnapshotsUpdate)
            // The preview adapter gets the start scaled by 1000 (60 becomes 60000), while the
            // device and cloud calls get it unscaled.
            playbackPreviewImageAdapter?.updateSnapshots(datetimeFrom * 1000L)

        if(!play_from_cloud) {
            hideCloudFragment()
            if(selectedChild >= 0) {
                devInterfaces[selectedChild]?.playArchive(datetimeFrom, datetimeTo)
            }
        } else {
            this.showCloudFragment()
            getCloudDevArchive().playArchive(datetimeFrom, datetimeTo)
        }

        // Re-apply the sound setting to the playback just started.
        switchSound(isSoundOn)
    }

    companion object {

        private fun showPopupMenuItemClick(activity: VideoStreamActivity, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.advanced_settings -> {
                    // Locking keeps the size check and devices[0] consistent against other
                    // threads.
                    synchronized(activity.devices) {
                        if(activity.devices.size > 0) {
                            val intent = Intent(activity, AdvancedDeviceSettingsActivity::class.java)
                            var device_item = when (activity.currentItem) {
                                is CloudDeviceItem -> CloudDeviceItem()
                                is TuyaDeviceItem -> TuyaDeviceItem()
                                else -> DeviceItem()
                            }

                            if ((device_item is CloudDeviceItem) || (device_item is TuyaDeviceItem)) {
                                device_item.copyFrom(activity.currentItem)
                            }

                            // Kept before copyFrom(devices[0]) overwrites it; restored unless it
                            // is UNKNOWN.
                            val selectedType = device_item.sdkType
                            device_item.copyFrom(activity.devices[0])
                            if(selectedType != SdkType.UNKNOWN.type) {
                                device_item.sdkType = selectedType
                            }

                            intent.putExtra(
                                "curent_device_intent_name",
                                device_item
                            )

                            // The connection comes only from devInterfaces[0]; in DISABLED the
                            // extra is null.
                            var dev_connection = when(activity.state) {
                                SplitterState.LIVE,
                                SplitterState.ARCHIVE,
                                SplitterState.LIVE_MULTI -> activity.devInterfaces[0]?.connection
                                else -> null
                            }

                            intent.putExtra(
                                "device_connection_intent_name",
                                dev_connection
                            )
                            activity.startActivityForResult(intent, 1)
                        }
                    }
                }
                R.id.alarms -> {
                    activity.openSnapshotsActivity()
                }

                R.id.display_fisheye_mode -> {
                    val settings = AppSettings.getInstance(activity)

                    // Toggle, then persist the setting. Turning it off resets the view to Default
                    // before the controls are re-evaluated.
                    item.setChecked(!item.isChecked)
                    settings.setFisheyeMode(item.isChecked)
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
            // True marks the click as handled; unknown ids return false above.
            return true
        }
    }
}
