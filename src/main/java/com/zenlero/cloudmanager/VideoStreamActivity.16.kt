package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    internal val TAG = VideoStreamActivity::class.qualifiedName

    internal lateinit var currentItem: TreeItem
    private val devices = mutableListOf<DeviceItem>()
    private val devInterfaces = mutableMapOf<Int, IDevice>()

    lateinit var cloudDevArchive: DeviceVirtual
    private var skipRestartOnce = false
    private lateinit var currentFragment: SplitterFragment
    private var isLandscapeMode = false

    internal fun initCloudFragment() {
        val cloudTexture = currentFragment.getCloudTexture()
        // Without a cloud texture, cloudDevArchive stays uninitialized and any later use of it
        // throws.
        if (cloudTexture != null) {
            cloudDevArchive =
                DeviceVirtual(this, 0, cloudTexture, SdkType.VIRTUAL)
            cloudDevArchive.setLoadArchiveListener(object : IDevice.LoadArchiveListener {
                override fun onState(loadArchiveState: IDevice.LoadArchiveState) {
                    // State callbacks touch views, so they are posted to the UI thread.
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
                // The cloud timezone shift is set before initTimeShift and only for cloud items.
                cloudDevArchive.setCloudTimezoneShift(getTimezoneShift(cloudItem))
                cloudDevArchive.initTimeShift()
            }
        }
    }

    private lateinit var localTimeGetter: TimeBarView.CurrentTimeGetter
    private lateinit var cloudTimeGetter: TimeBarView.CurrentTimeGetter

    private var state: SplitterState? = null

    private fun showCloudFragment() {
        currentFragment.showCloudTexture()
        val selectedChild = currentFragment.getSelectedChild()
        if (selectedChild >= 0) {
            val curTuyaDev = devInterfaces.get(selectedChild)
            // The selected child index is the key into devInterfaces; with no entry there, null
            // shifts are passed on.
            cloudDevArchive.setTimezoneShift(curTuyaDev?.getTimezoneShift())
            cloudDevArchive.setUserDeviceTimeShift(curTuyaDev?.getUserDeviceTimeShift())
            cloudDevArchive.setCloudTimezoneShift(curTuyaDev?.getCloudTimezoneShift())
        }
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentTimeGetter(cloudTimeGetter)
        // Local streams are paused while the cloud archive is shown and resumed when it is hidden.
        pauseAll(true)
    }

    private fun hideCloudFragment() {
        currentFragment.hideCloudtexture()
        cloudDevArchive.stop()
        findViewById<TimeBarView>(R.id.timeBarView).setCurrentTimeGetter(localTimeGetter)
        pauseAll(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        when (resultCode) {
            // Result 1 is passed to the caller without closing this screen.
            1 -> {
                setResult(1)
            }
            15 -> {
                if (data != null) {
                    // currentItem must be a DeviceItem here, or the cast throws.
                    val devItem = currentItem as DeviceItem
                    val intent: Intent = Intent().apply {
                        putExtra(
                            "user_email_intent_name",
                            data.getStringExtra("user_email_intent_name")
                        )
                        putExtra("mac_intent_name", devItem.getAddressMAC())
                        putExtra("login_intent_name", devItem.getLogin())
                        putExtra("password_intent_name", devItem.getPassword())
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
                // Switch to archive mode only when not already in it, so an active archive view is
                // not reset.
                when (state) {
                    SplitterState.ARCHIVE -> {
                    }
                    else -> {
                        this.setState(SplitterState.ARCHIVE)
                    }
                }
                // A missing extra reads as 0 and a null intent gives null; both mean there is no
                // snapshot time, so nothing is played.
                when (val timestamp = data?.getLongExtra("snapshots_time_intent_name", 0)) {
                    null, 0L -> {
                    }
                    else -> {
                        // Set just before the archive starts, so the next restart is skipped once.
                        skipRestartOnce = true
                        // The snapshot time arrives in milliseconds and is played as a one-day
                        // window in seconds, e.g. 1700000000000 ms plays 1700000000 to 1700086400.
                        playArchive(timestamp!! / 1000, timestamp / 1000 + 86400)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getCurrentDev(): IDevice? {
        val selectedChild = currentFragment.getSelectedChild()
        val splitter = findViewById<SplitterLayout>(R.id.splitter)
        val resultDev = when {
            // A visible cloud pane takes precedence over the selected child, so the cloud archive
            // device is returned even when a child is selected.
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
        val appSettings = AppSettings.getInstance(this)
        // With no account the caller gets result 16. With one account, result 15 is sent using
        // that account's login. With several, the user picks one and the pick comes back as result
        // code 15 in onActivityResult.
        when (appSettings.getAccounts().size) {
            0 -> {
                setResult(16)
                closeActivity()
            }
            1 -> {
                val devItem = currentItem as DeviceItem
                val intent: Intent = Intent().apply {
                    putExtra(
                        "user_email_intent_name",
                        appSettings.getAccounts()[0].getLogin()
                    )
                    putExtra("mac_intent_name", devItem.getAddressMAC())
                    putExtra("login_intent_name", devItem.getLogin())
                    putExtra("password_intent_name", devItem.getPassword())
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
        when (currentItem) {
            is TuyaDeviceItem -> {
                val devItem = currentItem as TuyaDeviceItem
                when (devItem.getDeviceType()) {
                    in (intArrayOf(
                        DeviceType.INTERCOM.getType(),
                        DeviceType.DOORBELL.getType()
                    ).toTypedArray()
                            ) -> {
                        findViewById<ConstraintLayout>(R.id.bottom_button_block).visibility =
                            View.VISIBLE
                        findViewById<AppCompatImageView>(R.id.door_button).visibility = View.VISIBLE
                        // The door button is shown for both types but enabled only for intercoms,
                        // not doorbells.
                        findViewById<AppCompatImageView>(R.id.door_button).isEnabled =
                            devItem.getDeviceType() != DeviceType.DOORBELL.getType()
                        findViewById<AppCompatImageView>(R.id.ptz_button).visibility = View.GONE
                        // Intercoms and doorbells use the time bar outside live mode.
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
        val currentDev = getCurrentDev()
        if (currentDev is DeviceTuya) {
            when (currentDev.getDeviceType()) {
                // Only doorbells turn sound on automatically.
                DeviceType.DOORBELL.getType() -> {
                    switchSound(true)
                }
            }
        }
    }

    fun getTimezoneShift(device: CloudDeviceItem): Long {
        val tz = TimeZone.getTimeZone(device.getTimezone())
        // Both offsets are in milliseconds. DST is judged for the current moment, not the archive
        // time, e.g. rawOffset 7200000 plus 3600000 DST gives 10800 seconds.
        val seconds = if (tz.inDaylightTime(Date())) {
            (tz.rawOffset + tz.getDSTSavings()) / 1000L
        } else {
            (tz.rawOffset /1000L)
        }
        return seconds
    }

    private fun suggestUserOldMacUpgrade(): Boolean {
        val appSettings = AppSettings.getInstance(this)
        // The suggestion is offered only for FUN SDK devices and only when the settings allow it.
        val result =
            currentItem is DeviceItem && (currentItem as DeviceItem).getSdkType() == SdkType.FUN.getType() && // if current device is MAC-based
                    appSettings.canSuggestOldMacUpgrade()
        if (result) {
            runOnUiThread {
                try {
                    // The time is saved before the dialog is built, so it counts even if building
                    // the dialog throws.
                    appSettings.setLastOldMacUpgradeSuggest(Calendar.getInstance().timeInMillis)
                    appSettings.save()

                    val dialog = Dialog(this)
                    val view: View =
                        layoutInflater.inflate(R.layout.suggest_upgrade_dialog, null)
                    val positiveBtn = view.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                    positiveBtn.setOnClickListener { v ->
                        val intent: Intent =
                            Intent(this, DeviceFirmwareUpgradeActivity::class.java).apply {
                                // The upgrade screen gets the first device and the interface keyed
                                // 0, not the selected child.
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
                    // The landscape menu is kept visible while the dialog is open and is restored
                    // to fullscreen when it closes.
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
        // The result is returned at once, while the dialog is shown later on the UI thread.
        return result
    }
}
