package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.firmware.FirmwareUtils
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.doAsync

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    private lateinit var bottomSnapshotsSheetAdapter: BottomMenuAdapter
    private lateinit var bottomSnapshotsSheetDialog: BottomSheetDialog
    private val bottomSnapshotsSheetMenuList = ArrayList<BottomMenuAdapter.MenuItem>()
    private lateinit var currentFragment: SplitterFragment

    private var bottomSnapshotsSheetMenu: RecyclerView? = null

    private lateinit var snapshotsMenuClickListener: BottomMenuAdapter.OnMenuClickedListener

    internal lateinit var currentItem: TreeItem

    private var isLandscapeMode = false

    val TAG = VideoStreamActivity::class.qualifiedName

    private fun suggestUserFirmwareUpgrade() : Boolean{
        val settings = AppSettings.getInstance(this@VideoStreamActivity)

        // Suggestion is offered only for FUN-SDK devices and when the settings' throttle allows
        // it. The return value is known before any network result, so true means a probe was
        // started, not that a dialog will appear.
        val res = (currentItem is DeviceItem) &&
                (currentItem as DeviceItem).sdkType == SdkType.FUN.type &&
                (settings.canSuggestFirmwareUpgrade())

        if (res){
            // The timestamp is saved before the probe, so the throttle applies even if the request
            // fails or the device is already current.
            settings.lastFirmwareUpgradeSuggest = Calendar.getInstance().timeInMillis
            settings.save()

            doAsync {
                val response = CloudApiManager.getInstance(this@VideoStreamActivity).getZenleroAPI().probeDevice(
                    DeviceHwidRequest(devices[0].addressMAC.macStrToLong()))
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

                            // Parsed dates are compared, not raw strings, so only a real day
                            // difference triggers the prompt. Both must parse as yyyy-MM-dd.
                            if (inFormat.parse(body.firmware_date) !=
                                    inFormat.parse(fu.getFirmwareDateFromJson(fwResult))) {
                                runOnUiThread {
                                    // Both conditions must hold: the firmware date differs from
                                    // the vendor's and the cloud module is not the latest.
                                    if (!body.cloud_module_is_latest) {
                                        val dialog = Dialog(this@VideoStreamActivity)
                                        val dialogView = layoutInflater.inflate(R.layout.suggest_upgrade_dialog, null)

                                        dialogView.findViewById<View>(R.id.positive_btn).setOnClickListener {
                                            val fwIntent = Intent(this@VideoStreamActivity, DeviceFirmwareUpgradeActivity::class.java)
                                            fwIntent.putExtra("curent_device_intent_name", devices[0])
                                            fwIntent.putExtra("device_connection_intent_name", devInterfaces[0]?.connection)
                                            startActivityForResult(fwIntent, 1)
                                            dialog.dismiss()
                                        }
                                        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                                            dialog.dismiss()
                                        }

                                        dialog.setContentView(dialogView)

                                        // Keeps the landscape menu shown while the dialog is open.
                                        // The dismiss listener below restores fullscreen and
                                        // restarts the menu timeout.
                                        stayVisibleLandscapeMenu()

                                        dialog.setOnDismissListener {
                                            if(isLandscapeMode()){
                                                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

                                                prolongLandscapeMenu()
                                            }

                                            // Cleared on every dismiss, whichever button closed
                                            // the dialog.
                                            currentDialog = null
                                        }

                                        setDialogWidth(this@VideoStreamActivity, dialog)

                                        try {
                                            dialog.show()
                                            // Assigned only after show() returns, so a failed show
                                            // leaves currentDialog unchanged.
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

    fun is16w9h(): Boolean {
        return when (currentItem) {
            is CloudDeviceItem ->
                (currentItem as CloudDeviceItem).sdkType !in arrayOf(SdkType.HH.type, DeviceType.TERMINAL.type)

            is CloudViewItem -> {
                // An out-of-range or negative selection falls through to 16:9. For example, with 3
                // devs and selectedChild 3, the result is true.
                val selected = currentFragment.selectedChild
                val list = (currentItem as CloudViewItem).devs

                !(list.size > selected && selected >= 0 && list[selected].sdkType in arrayOf(SdkType.HH.type, DeviceType.TERMINAL.type))
            }

            else -> true
        }
    }

    fun showSnapshotsButton(state: Boolean){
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
     * snapshotsMenuClickListener must be initialised before this runs. Each call appends the two
     * menu items again, so a second call duplicates them.
     */
    fun initBottomSnapshotsSheetMenu(){
        val inflater = layoutInflater
        val bottomSheetLayout = inflater.inflate(R.layout.simple_bottom_sheet, null)
        bottomSnapshotsSheetMenu = bottomSheetLayout.findViewById(R.id.bottom_menu)

        bottomSnapshotsSheetDialog = BottomSheetDialog(this)
        bottomSnapshotsSheetDialog.setOnKeyListener { _, keyCode, keyEvent ->
            keyEvent?.let {
                // DPAD_LEFT hides the sheet, but the event is still passed on to onKeyDown. A null
                // event is reported as handled.
                if (it.keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    bottomSnapshotsSheetDialog.hide()

                bottomSnapshotsSheetDialog.onKeyDown(keyCode, it)
            } ?: true
        }

        bottomSnapshotsSheetDialog.setContentView(bottomSheetLayout)
        // Open the sheet fully expanded
        bottomSnapshotsSheetDialog.setOnShowListener(object : DialogInterface.OnShowListener {

            override fun onShow(dialog: DialogInterface?) {
                (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {
                    // Without this the sheet may open only partly expanded.
                    BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

        })

        bottomSnapshotsSheetMenuList.add(
                BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_save),
                        R.drawable.downloadarchive1,
                        12))
        bottomSnapshotsSheetMenuList.add(
                BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_send),
                        R.drawable.share,
                        11))

        bottomSnapshotsSheetAdapter = BottomMenuAdapter(this, bottomSnapshotsSheetMenuList)
        bottomSnapshotsSheetAdapter.onMenuClickedListener = snapshotsMenuClickListener

        bottomSnapshotsSheetMenu?.adapter = bottomSnapshotsSheetAdapter

        bottomSnapshotsSheetMenu?.apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@VideoStreamActivity)
            adapter = bottomSnapshotsSheetAdapter
        }

        // The dialog is built here but only hidden, so it can be reused later.
        bottomSnapshotsSheetDialog.hide()
    }

    fun openSnapshotsActivity(){
        val intent = Intent(this@VideoStreamActivity, SnapshotsActivity::class.java)
        if(currentItem is TuyaDeviceItem){
            // Tuya time is in seconds. The fallback divides milliseconds by 1000 so both sources
            // share that unit.
            val curTime = currentDev?.let {
                it.currentTime
            } ?: Date().time / 1000

            intent.putExtra("tuya_device_id_intent_name", (currentItem as TuyaDeviceItem).tuyaId)
            // Seconds are converted to milliseconds, e.g. 1700000000 becomes 1700000000000. The
            // other branch does the same.
            intent.putExtra("snapshots_time_intent_name", curTime * 1000)
            // Tuya devices always use 16:9. Other devices take the ratio from is16w9h().
            intent.putExtra("ratio_type_intent_name", RatioType.W16H9)
        }
        else {
            intent.putExtra("cloud_camera_id_intent_name", cloudDevArchive.cameraID)
            intent.putExtra("snapshots_time_intent_name", cloudDevArchive.currentTime * 1000)
            intent.putExtra("ratio_type_intent_name", if(is16w9h()) RatioType.W16H9 else RatioType.W1H1)
        }

        startActivityForResult(intent, 1)
    }
}
