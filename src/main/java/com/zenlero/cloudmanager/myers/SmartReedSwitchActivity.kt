/*
 * Displays whether one reed switch is open, closed or offline, shows its battery level, and opens
 * its advanced settings. onCreate reads the device from the intent and wraps the image and status
 * views in a single RCButton. It then creates a DeviceMyersReedSwitch for the current home and
 * device and registers a listener that redraws the button and battery icon as changes arrive.
 * initView asks TuyaManager whether the device is online and then reads switch and battery values
 * from tuyaInterface, so buttons and tuyaInterface must be set before it runs. onCreate, onStart
 * and listener errors all call initView.
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceMyersReedSwitch
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager

class SmartReedSwitchActivity: SwipeRightActivity() {
    private val TAG = SmartReedSwitchActivity::class.qualifiedName
    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null
    /**
     * Dismissed on the UI thread whenever the configuration changes.
     */
    var currentDialog: Dialog? = null
    var tuyaInterface: DeviceMyersReedSwitch? = null
    /**
     * lateinit, so any read before onCreate assigns it throws. All code here uses only index 0.
     */
    lateinit var buttons: ArrayList<RCButton>

    enum class RCButtonState {
        OPENED,
        CLOSED,
        OFFLINE
    }

    /**
     * Bundles the context needed for string and colour lookups with the two views one switch is
     * drawn into.
     */
    data class RCButton(
        val ctx: Context,
        var state: RCButtonState,
        val image: ImageView,
        val status: TextView
    ) {

        /**
         * Each state sets the image, the text and the colour together. OPENED and OFFLINE share
         * the arm colour, while CLOSED uses the disarm colour. state is stored last, so it always
         * names what is on screen.
         */
        fun setButtonState(newState: RCButtonState) {
            when(newState) {
                RCButtonState.OPENED -> {
                    image.setImageResource(R.drawable.reed_switch_opened)
                    status.text = ctx.getString(R.string.wizards_wirelessconnect_smart_sensor_reed_switch_open)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
                }
                RCButtonState.CLOSED -> {
                    image.setImageResource(R.drawable.reed_switch_closed)
                    status.text = ctx.getString(R.string.wizards_wirelessconnect_smart_sensor_reed_switch_closed)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_disarm_button_color))
                }
                RCButtonState.OFFLINE -> {
                    image.setImageResource(R.drawable.reed_switch_offline)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_offline)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
                }
            }
            state = newState
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_reed_switch)

        //Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if(intent!= null) {
            if(intent.hasExtra("device")) {
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if(intent.hasExtra("current_folder_name")) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        // The title is replaced only when a device was passed in.
        currentItem?.apply {
            supportActionBar?.title = this.name
        }

        buttons = arrayListOf<RCButton>(
            RCButton(
                this,
                RCButtonState.OFFLINE,
                findViewById(R.id.image),
                findViewById(R.id.status)
            )
        )

        // Without a current home or device, these fall back to 0L and an empty string before
        // reaching DeviceMyersReedSwitch.
        val homeId = AppSettings.getInstance(this).currentHome?.homeId ?: 0L
        val tuyaId = currentItem?.tuyaId ?: ""

        tuyaInterface = DeviceMyersReedSwitch(this, homeId, tuyaId)
        tuyaInterface?.apply {
            setMyersSmartReedSwitchListener(object : DeviceMyersReedSwitch.MyersSmartReedSwitchListener{
                // index is ignored and buttons[0] is always updated. true draws OPENED and false
                // draws CLOSED.
                override fun onRelayChanged(index: Int, state: Boolean) {
                    if(state) {
                        buttons[0].setButtonState(RCButtonState.OPENED)
                    } else {
                        buttons[0].setButtonState(RCButtonState.CLOSED)
                    }
                }

                // when takes the first matching range, and adjacent ranges share their bounds. So
                // 20 gives battery20, 40 gives battery40, 80 gives batter80, and 85 or any
                // negative value gives battery100.
                override fun onBatteryChanged(percent: Int) {
                    findViewById<ImageButton>(R.id.battery_indicator).setImageResource(
                        when(percent) {
                            in 0..20 -> R.drawable.battery20
                            in 20..40 -> R.drawable.battery40
                            in 40..60 -> R.drawable.battery60
                            in 60..80 -> R.drawable.batter80
                            else -> R.drawable.battery100
                        }
                    )
                }

                // Neither error nor msg is shown to the user. initView re-runs the online check
                // and redraws from tuyaInterface's current values.
                override fun onError(error: String, msg: String) {
                    initView()
                }
            })
        }

        // Request code 1 is never compared in onActivityResult, which acts on resultCode alone.
        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {
            val intent = Intent(this, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra( "curent_device_intent_name", currentItem)
            startActivityForResult(intent, 1)
        }

        // First the view is drawn, then three notification status requests follow. They use the
        // same device id, each with a different fixed identifier string.
        initView()
        tuyaInterface?.getNotificationStatus(currentItem?.tuyaId ?: "", "Zao3p7dzKig5ERp8")
        tuyaInterface?.getNotificationStatus(currentItem?.tuyaId ?: "", "OHdKMrjSLhHDqRor")
        tuyaInterface?.getNotificationStatus(currentItem?.tuyaId ?: "", "oqssaZIusrEFY7YV")
    }

    /**
     * A new TuyaManager is built on every call. Nothing is drawn until its isOnline callback
     * fires, and finished ignores its result.
     */
    fun initView() {
        val tuyaManager = TuyaManager(this).apply {
            onFinished = object : TuyaManager.OnFinishedListener {
                override fun finished(success: Boolean) {

                }

                // When the device is online, the switch state decides between OPENED and CLOSED. A
                // null tuyaInterface counts as false and therefore shows CLOSED. When offline, the
                // button shows OFFLINE whatever the switch reports.
                override fun isOnline(state: Boolean) {
                    val switchState: Boolean = tuyaInterface?.getSwitchState() ?: false
                    if(state) {
                        if(switchState) {
                            buttons[0].setButtonState(RCButtonState.OPENED)
                        } else {
                            buttons[0].setButtonState(RCButtonState.CLOSED)
                        }
                    } else {
                        buttons[0].setButtonState(RCButtonState.OFFLINE)
                    }
                    // This uses the same shared-bound ranges as onBatteryChanged. A null level
                    // matches no range and shows battery100.
                    val batteryValue: Int? = tuyaInterface?.getBatteryLevel()
                    findViewById<ImageButton>(R.id.battery_indicator).setImageResource(
                        when(batteryValue) {
                            in (0..20) -> R.drawable.battery20
                            in (20..40) -> R.drawable.battery40
                            in (40..60) -> R.drawable.battery60
                            in (60..80) -> R.drawable.batter80
                            else -> R.drawable.battery100
                        }
                    )

                }

            }
        }
        // Without a device, the check is made with an empty id.
        tuyaManager.checkIfOnline(currentItem?.tuyaId ?: "")
    }

    /**
     * initView runs each time the activity becomes visible. On first launch this adds a second
     * online check after the one made in onCreate.
     */
    override fun onStart() {
        initView()
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runOnUiThread {
            currentDialog?.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A result code of 27 from the settings screen makes this activity return result 1 to its
        // own caller and close. super.onActivityResult still runs afterwards for every code.
        if(resultCode == 27) {
            setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
