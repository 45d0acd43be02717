/*
 * Shows one power meter and lets the user switch its relay, using a DeviceMyersPowerMeter for
 * readings and commands. onCreate reads the device from the intent and builds the single RCButton.
 * It then attaches a listener that writes live changes into the views and wires the click
 * handlers. initView checks whether the device is online through TuyaManager and fills the views
 * from stored values; it runs from onCreate, from every onStart, on retry, on a tap of the
 * disabled button and on any listener error. checkLimitExceed reads the balance text that initView
 * writes and decides whether a relay toggle may be sent.
 */
package com.zenlero.cloudmanager.myers

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceMyersPowerMeter
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.ctx

class SmartMeterActivity : SwipeRightActivity() {

    private val TAG = SmartMeterActivity::class.qualifiedName

    /**
     * Holds one entry, and every handler addresses it as buttons[0], so it must be filled before
     * the listener or initView can run.
     */
    lateinit var buttons : ArrayList<RCButton>

    /**
     * Comes from a serializable intent extra and stays null when the extra is missing; in that
     * case the title is left unchanged and the device id falls back to an empty string.
     */
    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null
    var tuyaInterface: DeviceMyersPowerMeter? = null

    var currentDialog: Dialog? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_myers_power_meter)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            if (intent.hasExtra("device")) {
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if (intent.hasExtra("current_folder_name")) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        currentItem?.also {
            supportActionBar?.title = it.name
        }

        // Starts DISABLED; the real ON or OFF look is set later by initView once the device
        // reports online, or by onRelayChanged.
        buttons = arrayListOf(
            RCButton(
                this,
                RCButtonState.DISABLED,
                findViewById(R.id.remote_control_bg),
                findViewById(R.id.icon1),
                findViewById(R.id.button1),
                findViewById(R.id.status))
        )


        // The home id falls back to 0 when settings have no current home.
        tuyaInterface = DeviceMyersPowerMeter(this, AppSettings.getInstance(this).currentHome?.homeId ?: 0L, currentItem?.tuyaId ?: "")
        tuyaInterface?.listener = object : DeviceMyersPowerMeter.Listener {
            override fun onVoltsChanged(value: Int) {
                findViewById<TextView>(R.id.voltage_data).text = value.toString()
            }

            override fun onWattsChanged(value: Int) {
                findViewById<TextView>(R.id.watt_data).text = value.toString()
            }

            // The relay index is ignored, so any relay change drives the single button.
            override fun onRelayChanged(index: Int, state: Boolean) {
                if (state)
                    buttons[0].setButtonState(RCButtonState.ON)
                else
                    buttons[0].setButtonState(RCButtonState.OFF)
            }

            override fun onBalanceChanged(value: Int) {
                findViewById<TextView>(R.id.balance_data).text = value.toString()
            }

            override fun onCounterChanged(value: Int) {
                findViewById<TextView>(R.id.counter_data).text = value.toString()
            }

            // Same show/hide rule that initView applies for flag 12: true shows the numeric
            // balance, false hides it and shows the infinity icon instead.
            override fun onPrepaymentSwitch(value: Boolean) {
                if (value) {
                    findViewById<TextView>(R.id.balance_data).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.balance_infinity).visibility = View.GONE
                }
                else{
                    findViewById<TextView>(R.id.balance_data).visibility = View.GONE
                    findViewById<ImageView>(R.id.balance_infinity).visibility = View.VISIBLE
                }
            }

            // Any error simply reruns initView, which rechecks online status and refreshes all
            // readings.
            override fun onError(error: String, msg: String) {
                initView()
            }
        }

        initView()

        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {
            val intent = Intent(this, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra("curent_device_intent_name", currentItem)
            startActivityForResult(intent, 1)
        }

        // A tap sends the opposite of the button's current state, so tapping an ON button asks for
        // off. When checkLimitExceed returns true the command is skipped; because that method
        // changes only the visuals, state stays ON or OFF and the next tap checks again.
        findViewById<ConstraintLayout>(R.id.button1).setOnClickListener {
            when (buttons[0].state) {
                RCButtonState.ON -> {
                    if (!checkLimitExceed())
                        tuyaInterface?.toggleSwitch(false)
                }
                RCButtonState.OFF -> {
                    if (!checkLimitExceed())
                        tuyaInterface?.toggleSwitch(true)
                }
                // A disabled button acts as a refresh.
                RCButtonState.DISABLED -> {
                    initView()
                }
            }
        }

        findViewById<ImageView>(R.id.retry_button).setOnClickListener {
            initView()
        }
    }

    /**
     * The online result arrives later through isOnline, while the readings below are written right
     * after checkIfOnline is called, without waiting for that result.
     */
    fun initView() {
        val tuyaManager = TuyaManager(this)
        tuyaManager.onFinished = object: TuyaManager.OnFinishedListener {
            override fun isOnline(state: Boolean) {
                // Online hides the error block, shows the content and sets the button from the
                // stored switch state; offline shows the error block and leaves the button as it
                // was.
                if (state) {
                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.VISIBLE
                    if (tuyaInterface?.getSwitchState() == true)
                        buttons[0].setButtonState(RCButtonState.ON)
                    else
                        buttons[0].setButtonState(RCButtonState.OFF)

                    if (tuyaInterface?.getBoolDpsValue(12) == true) {
                        findViewById<TextView>(R.id.balance_data).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.balance_infinity).visibility = View.GONE
                    }
                    else{
                        findViewById<TextView>(R.id.balance_data).visibility = View.GONE
                        findViewById<ImageView>(R.id.balance_infinity).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.GONE
                }
            }

            override fun finished(success: Boolean) {
                // Nothing to do on completion; isOnline carries the result this screen needs.
                ;
            }
        }
        tuyaManager.checkIfOnline(currentItem?.tuyaId ?: "")
        // Stored values are scaled by integer division by 100, so a raw 12345 shows as 123.
        findViewById<TextView>(R.id.counter_data).text = (tuyaInterface?.getIntDpsValue(1)?.div(100)).toString()
        findViewById<TextView>(R.id.balance_data).text = (tuyaInterface?.getIntDpsValue(13)?.div(100)).toString()
        // Hex-encoded reading: voltage in chars 0..3 (tenths), power in chars 10..15
        val encodedBytes: ByteArray? = tuyaInterface?.getStringDpsValue(6)?.toByteArray()
        // At least 16 chars are required so both slices fit, and each slice must hold hex digits
        // for toInt(16). For example, if chars 0..3 are 08FC, toInt(16) gives 2300 and div(10)
        // gives 230 as the voltage.
        if (encodedBytes != null && encodedBytes.size >= 16) {
            findViewById<TextView>(R.id.voltage_data).text = String(
                encodedBytes,
                0,
                4
            ).toInt(16).div(10).toString()
            findViewById<TextView>(R.id.watt_data).text = String(
                encodedBytes,
                10,
                6
            ).toInt(16).toString()
        }
        // Runs last so it reads the balance text just written above and, when the limit is hit,
        // overrides the button look that isOnline may have set.
        checkLimitExceed()
    }

    /**
     * Returns true only when flag 12 is set and the balance TextView's text parses to exactly 0,
     * so it depends on initView having filled that view. On true it swaps the icon, tint and
     * status text for the limit-exceeded look but leaves state unchanged.
     */
    private fun checkLimitExceed(): Boolean {
        if (
            tuyaInterface?.getBoolDpsValue(12) == true &&
            findViewById<TextView>(R.id.balance_data).text.toString().toInt() == 0
        ) {
            buttons[0].image.setImageResource(R.drawable.smart_meter_alert)
            buttons[0].image.setColorFilter(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
            buttons[0].status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
            buttons[0].status.text = ctx.getString(R.string.devices_settings_smart_meter_limit_settings_limit_exceeded)
            return true
        }
        return false
    }


    enum class RCButtonState {
        ON, OFF, DISABLED
    }

    /**
     * Bundles the views of one control with its current state; setButtonState is the only method
     * here that changes state, and it restyles the views first.
     */
    data class RCButton (
        val ctx: Context,
        var state: RCButtonState,
        val imageBackground: ImageView,
        val image : ImageView,
        val button: View,
        val status : TextView
    ) {
        fun setButtonState(newState: RCButtonState) {
            when (newState) {
                RCButtonState.ON -> {
                    image.setImageResource(R.drawable.power_meter_button_off)
                    image.setColorFilter(ContextCompat.getColor(ctx, R.color.satel_arm_blue_color))
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_on)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_blue_color))
                }
                RCButtonState.OFF -> {
                    image.setImageResource(R.drawable.power_meter_button_off)
                    image.setColorFilter(ContextCompat.getColor(ctx,
                        R.color.satel_unknown_color
                    ))
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_off)
                    status.setTextColor(ContextCompat.getColor(ctx,
                        R.color.satel_unknown_color
                    ))
                }
                RCButtonState.DISABLED -> {
                    image.setImageResource(R.drawable.refresh_circle_big)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_offline)
                    status.setTextColor(ContextCompat.getColor(ctx,
                        R.color.satel_arm_button_color
                    ))
                }
            }
            // State is recorded after the views change, so the click handler in onCreate sees the
            // new state on the next tap.
            state = newState
        }
    }

    override fun onStart() {
        // initView runs before super.onStart, refreshing the readings each time the screen comes
        // back to the foreground, for example after the settings screen closes.
        initView()
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A right swipe closes the screen just like the up arrow does.
     */
    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissal is posted to the UI thread, and nothing happens when currentDialog is null.
        runOnUiThread {
            currentDialog?.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result code of 27 from the launched screen makes this one pass result 1 to its own
        // caller and close; any other code goes on to the default handling.
        if(resultCode == 27)
        {
            this.setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
