package com.zenlero.cloudmanager

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudmanager.adapters.BottomMenuSimpleTextAdapter
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    var batteryIndicatorItem: MenuItem? = null

    lateinit var currentItem: TreeItem

    private lateinit var bottomActiveChannelSheetDialog: BottomSheetDialog
    private lateinit var bottomActiveChannelSheetAdapter: BottomMenuSimpleTextAdapter
    private var bottomActiveChannelSheetMenu: RecyclerView? = null

    // Fragments
    lateinit var currentFragment: SplitterFragment

    // Playback preview images
    private var playbackPreviewImageAdapter: PlaybackPreviewImageAdapter? = null
    private var refreshTimerTask: TimerTask? = null

    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL,
    }

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED,
    }

    public fun showBatteryIndicatorIfNeeded() {
        val currentDev = getCurrentDev()
        if (currentDev is ITuyaInterface) {
            fun updateBatteryIndicator(
                level: Int,
                supplyType: ITuyaInterface.SupplyType,
            ) {
                batteryIndicatorItem?.isVisible = currentDev.isBatteryDevice()
                // Branches are tried in order, so shared bounds go to the lower icon: 20 shows
                // battery20, 21 shows battery40, 80 shows batter80. Anything above 80 or below 0
                // shows battery100.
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
                // Below 20 and not charging, the low-charge color replaces the supply color; level
                // 19 on battery turns low, while a charging device keeps the charging color at any
                // level.
                if (level < 20 && supplyType != ITuyaInterface.SupplyType.CHARGING) {
                    color = ContextCompat.getColor(this, R.color.battery_low_charge_color)
                }
                // BlendModeColorFilter exists only from API 29; older versions need the PorterDuff
                // overload.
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
                // The listener is registered only for battery devices, so mains-powered devices
                // never update the indicator after this call.
                device.setBatteryListener(ITuyaInterface.BatteryListener { level, supplyType ->
                    batteryListener(level, supplyType)
                })
                // Draw the current state at once instead of waiting for the first listener
                // callback.
                batteryListener(device.getBatteryLevel(), device.getSupplyType())
            } else {
                batteryIndicatorItem?.isVisible = false
            }
        }
    }

    public fun getCurrentCloudCamera(): CameraCloud? {
        // A negative index means no child is selected, which yields null.
        val childIndex = currentFragment.getSelectedChild()
        if (childIndex >= 0) {
            return when (currentItem) {
                is CloudViewItem -> {
                    val typedItem = currentItem as CloudViewItem
                    // For a view item the index picks a device and uses that device's first
                    // camera; for a device item it picks the camera directly.
                    if (typedItem.getDevs().size > childIndex) {
                            typedItem.getDevs()[childIndex].getCameras()[0] as CameraCloud
                    } else {
                        null
                    }
                }

                is CloudDeviceItem -> {
                    val typedItem = currentItem as CloudDeviceItem
                    if (typedItem.getCameras().size > childIndex) {
                        typedItem.getCameras()[childIndex] as CameraCloud
                    } else {
                        null
                    }
                }

                else -> null
            }
        }
        return null
    }

    fun startRefreshTimer() {
        // Cancel any pending round first so two refresh chains never run side by side.
        refreshTimerTask?.cancel()
        refreshTimer()
    }

    /**
     * Each round schedules the next one 5 s after refreshForward calls back, so rounds never
     * overlap. The chain stops when the adapter is null or the stored task is cancelled.
     */
    fun refreshTimer() {
        if (playbackPreviewImageAdapter != null) {
            playbackPreviewImageAdapter!!.refreshForward {
                val timer = Timer("RefreshTimerTask", false)
                val timerTask = timer.schedule(5000L) {
                    refreshTimer()
                }
                refreshTimerTask = timerTask
            }
        }
    }

    public fun closeActivity() {
        // Cancel before finishing so no refresh round fires after the activity closes.
        refreshTimerTask?.cancel()
        finish()
    }

    fun initActiveChannelBottomDialog() {
        val content = layoutInflater.inflate(R.layout.simple_bottom_sheet, null)
        bottomActiveChannelSheetMenu = content.findViewById(R.id.bottom_menu)
        bottomActiveChannelSheetDialog = BottomSheetDialog(this)

        // DPAD_LEFT closes the sheet but is still passed on to onKeyDown. Key callbacks without an
        // event are consumed.
        bottomActiveChannelSheetDialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (event != null) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    bottomActiveChannelSheetDialog.hide()
                }
                bottomActiveChannelSheetDialog.onKeyDown(keyCode, event)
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
            // With skipCollapsed the sheet hides straight from expanded rather than stopping at
            // the collapsed height.
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }
        // Adapter
        bottomActiveChannelSheetAdapter = BottomMenuSimpleTextAdapter(this, mutableListOf())
        bottomActiveChannelSheetAdapter.setOnChosen { position: Int, configName: String ->
            val currentDev = getCurrentDev()
            if (currentDev is DeviceTuya) {
                // Adapter positions start at 0 while channels are set from 1, so the first row
                // selects channel 1.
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
        // Posted to the UI thread so this may be called from any thread. The list is reloaded on
        // every show to match the current device.
        runOnUiThread {
            val currentDev = getCurrentDev()
            if (currentDev is DeviceTuya) {
                bottomActiveChannelSheetAdapter.setList(currentDev
                    .getChannelNamesList()
                    .toMutableList())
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
