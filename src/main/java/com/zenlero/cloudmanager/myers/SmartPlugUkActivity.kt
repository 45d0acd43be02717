/*
 * Shows a two-relay smart plug screen. It reads the device and folder from the intent, builds one
 * RCButton per relay, and binds them to a DeviceTuyaSmartPlug whose listener reports switch and
 * countdown changes. initView asks TuyaManager whether the device is online, then shows either the
 * relay controls, seeded from the stored switch and countdown data points, or an offline panel. A
 * tap on a relay cancels a running countdown or flips the switch, and a long press opens a dialog
 * that writes a new countdown. Relay n maps to switch data point n and countdown data point n + 8,
 * while the buttons list is indexed from zero.
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ZenleroDialog
import com.zenlero.cloudmanager.utils.TimeSecondsTimeWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeSeconds
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeSecondsToInt
import java.io.Serializable

/**
 * The right swipe from SwipeRightActivity closes the screen, the same as the up button.
 */
class SmartPlugUkActivity: SwipeRightActivity() {

    private val TAG = SmartPlugUkActivity::class.qualifiedName

    /**
     * Holds exactly two entries, index 0 for relay 1 and index 1 for relay 2. Callbacks and click
     * handlers index into it directly, so it must be assigned in onCreate before the listener or
     * initView can touch it.
     */
    lateinit var buttons: ArrayList<RCButton>

    /**
     * Created once in onCreate. Every data point read and write goes through it with null-safe
     * calls, so while it is null those calls do nothing.
     */
    var tuyaInterface: DeviceTuyaSmartPlug? = null
    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null

    /**
     * The countdown dialog now open, if any. The dialog's dismiss listener sets it back to null.
     */
    var currentDialog: Dialog? = null

    /**
     * Every button starts as DISABLED. setButtonState changes no views for it and only records the
     * state.
     */
    enum class RCButtonState { ON, OFF, DISABLED }
    /**
     * Bundles the views of one relay control with its last known state. A tap reads that state to
     * decide which way to switch.
     */
    data class RCButton(
        val ctx: Context,
        var state: RCButtonState,
        val imageBackground: ImageView,
        val image: ImageView,
        val button: View,
        val status: TextView
        ) {
        /**
         * Shows the remaining countdown and swaps the icon for a cancel-timer image. For zero or
         * negative time it changes nothing, so restoring the normal icon and text relies on a
         * later setButtonState call.
         */
        fun setTimer(time: Int) {
            if (time > 0) {
                status.text = intToTimeSeconds(time)
                status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                image.setImageResource(R.drawable.smart_plug_cancel_timer)
            }
        }
        fun setButtonState(newState: RCButtonState) {
            when(newState) {
                RCButtonState.ON -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_uk_active)
                    image.setImageResource(R.drawable.smart_plug_uk_button_on)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_on)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_disarm_button_color))
                }
                RCButtonState.OFF -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_uk_passive)
                    image.setImageResource(R.drawable.smart_plug_uk_button_off)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_off)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                }
                RCButtonState.DISABLED -> {

                }
            }
            // The state is stored even for DISABLED, so a tap on a button that is still disabled
            // goes to initView instead of switching.
            state = newState
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_plug_uk)
        setSupportActionBar(findViewById(R.id.toolbar))


        getSupportActionBar()?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Both extras are optional. Without a device, the tuya id falls back to an empty string
        // further down.
        intent?.let {
            if (it.hasExtra("device")) {
                currentItem = it.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if (it.hasExtra("current_folder_name")) {
                currentFolder = it.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        currentItem?.let {
            getSupportActionBar()?.let { actionBar ->
                actionBar.title = it.name
            }
        }

        // Index 0 wraps the views with suffix 1 and index 1 those with suffix 2, which matches the
        // relay number minus one.
        buttons = arrayListOf(
            RCButton(this, RCButtonState.DISABLED, findViewById(R.id.remote_control1), findViewById(R.id.icon1), findViewById(R.id.button1), findViewById(R.id.status1)),
            RCButton(this, RCButtonState.DISABLED, findViewById(R.id.remote_control2), findViewById(R.id.icon2), findViewById(R.id.button2), findViewById(R.id.status2)))


        // A missing home or device falls back to home id 0 and an empty device id.
        tuyaInterface = DeviceTuyaSmartPlug(this, AppSettings.getInstance(this).currentHome?.homeId
            ?: 0L, currentItem?.tuyaId ?: "")

        tuyaInterface?.let { tuyaInterface ->
            tuyaInterface.tuyaSmartPlugListener = object : DeviceTuyaSmartPlug.TuyaSmartPlugListener {
                override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {

                }

                override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
                }

                override fun onRelayIntervalChanged(interval: Int) {
                }

                // Switch callbacks use data point numbers 1 and 2, so index - 1 gives the list
                // position. For example, index 2 updates buttons[1].
                override fun onRelayChanged(index: Int, state: Boolean) {
                    if (state) {
                        buttons[index - 1].setButtonState(RCButtonState.ON)
                    } else {
                        buttons[index - 1].setButtonState(RCButtonState.OFF)
                    }
                }

                // Countdown data points start at 9 for the first relay
                override fun onRelayTimerChanged(index: Int, time: Int) {
                    // For example, data point 10 gives buttons[1]. A time of 0 leaves the views as
                    // they are, because setTimer ignores it.
                    buttons[index - 9].setTimer(time)
                }

                // Any device error triggers a fresh online check, which redraws the whole screen.
                override fun onError(error: String, msg: String) {
                    initView()
                }

            }
        }

        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {
            val intent = Intent(this, AdvancedDeviceSettingsActivity::class.java)
            // Passes the current device to the settings screen. onActivityResult ignores the
            // request code 1 and reacts to the result code only.
            intent.putExtra("curent_device_intent_name", currentItem as Serializable?)
            startActivityForResult(intent, 1)
        }

        // onStart calls initView again, so the online check also runs there each time the screen
        // becomes visible.
        initView()

        // Relay 1: switch data point 1, countdown data point 9
        findViewById<View>(R.id.button1).setOnClickListener {
            // A positive countdown means a timer is running, so the tap cancels it by writing 0
            // and redraws the current state to replace the cancel icon. Otherwise the tap requests
            // the opposite of the last known switch state. A null countdown makes the tap do
            // nothing.
            var timer = tuyaInterface?.getIntDpsValue(9)
            timer?.let {
                if (it > 0) {
                    tuyaInterface?.setIntDpsValue(9, 0)
                    buttons[0].setButtonState(buttons[0].state)
                } else{
                    when (buttons[0].state) {
                        RCButtonState.ON -> tuyaInterface?.toggleSwitch(1, false)
                        RCButtonState.OFF -> tuyaInterface?.toggleSwitch(1, true)
                        // A button still disabled means its initial state was never loaded, so the
                        // tap retries the online check instead.
                        RCButtonState.DISABLED -> { initView() }
                    }
                }
            }
        }

        // Returning true consumes the long press, so the plain click listener does not also fire.
        findViewById<View>(R.id.button1).setOnLongClickListener {
            askUserTimeRange(0)
            true
        }

        // Relay 2: switch data point 2, countdown data point 10
        findViewById<View>(R.id.button2).setOnClickListener {
            // Same flow as relay 1, with countdown data point 10 and switch data point 2.
            val timer = tuyaInterface?.getIntDpsValue(10)
            timer?.let {
                if (it > 0) {
                    tuyaInterface?.setIntDpsValue(10, 0)
                    buttons[1].setButtonState(buttons[1].state)
                } else{
                    when (buttons[1].state) {
                        RCButtonState.ON -> tuyaInterface?.toggleSwitch(2, false)
                        RCButtonState.OFF -> tuyaInterface?.toggleSwitch(2, true)
                        RCButtonState.DISABLED -> { initView() }
                    }
                }
            }
        }

        findViewById<View>(R.id.button2).setOnLongClickListener {
            askUserTimeRange(1)
            true
        }

        // Long-pressing the offline panel reruns the online check.
        findViewById<View>(R.id.offline_button).setOnLongClickListener {
            initView()
            true
        }


    }

    /**
     * Creates a new TuyaManager on each call. Only the isOnline callback updates the UI; finished
     * is left empty.
     */
    fun initView() {
        val manager = TuyaManager(this)
        manager.apply {
            onFinished = object : TuyaManager.OnFinishedListener {
                override fun finished(success: Boolean) {
                }

                override fun isOnline(state: Boolean) {
                    if (state) {
                        findViewById<ConstraintLayout>(R.id.button1_layout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.button2_layout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.status_layout_1).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.status_layout_2).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.remote_control_bg)
                            .setImageResource(R.drawable.smart_plug_uk_background)
                        findViewById<ConstraintLayout>(R.id.offline_layout).visibility = View.GONE

                        // Reads the countdown (data point 9 + index) and switch state (data point 1 + index)
                        fun setInitial(buttonIdx: Int) {
                            // For example, buttonIdx 1 reads countdown 10 and switch 2. A null or
                            // false switch value shows OFF. The timer is applied afterwards, so a
                            // running countdown overrides the status text and icon that
                            // setButtonState set.
                            val timer = tuyaInterface?.getIntDpsValue(buttonIdx + 9)
                            val state = tuyaInterface?.getBoolDpsValue(buttonIdx + 1)

                            if (state == true) {
                                buttons[buttonIdx].setButtonState(RCButtonState.ON)
                            } else {
                                buttons[buttonIdx].setButtonState(RCButtonState.OFF)
                            }

                            timer?.let {
                                if (it > 0) {
                                    buttons[buttonIdx].setTimer(it)
                                } else {
                                    buttons[buttonIdx].setTimer(it)
                                }
                            }
                        }

                        // The range is inclusive and covers both entries of buttons.
                        for (i in 0 .. 1) {
                            setInitial(i)
                        }

                    } else {
                        // Offline: hides both relays and their status rows and shows the offline
                        // panel, whose long press reruns this check.
                        findViewById<ImageView>(R.id.remote_control_bg)
                            .setImageResource(R.drawable.smart_plug_uk_offline)
                        findViewById<ConstraintLayout>(R.id.button1_layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.button2_layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.status_layout_1).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.status_layout_2).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.offline_layout).visibility = View.VISIBLE
                    }
                }
            }
            // An absent device id becomes an empty string here too.
            checkIfOnline(currentItem?.tuyaId ?: "")
        }

    }

    override fun onStart() {
        // Rechecks the device every time the screen becomes visible, for example after returning
        // from the settings screen.
        initView()

        super.onStart()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        // The toolbar up arrow closes this screen; any other item goes to the default handling.
        return if (itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Dismisses any open countdown dialog on a configuration change, and the dismiss listener
        // then clears currentDialog.
        runOnUiThread {
            currentDialog?.dismiss()
        }
    }

    /**
     * index is the zero-based relay position. The typed text is converted with timeSecondsToInt
     * and written to countdown data point index + 9, so index 1 writes data point 10.
     */
    fun askUserTimeRange(index: Int) {

        currentDialog = ZenleroDialog(this)

        val view = layoutInflater.inflate(R.layout.relay_countdown_dialog, null)

        val countDownText = view.findViewById<AppCompatEditText>(R.id.count_down_text).apply {
            addTextChangedListener(TimeSecondsTimeWatcher(this))
        }

        currentDialog?.apply {
            setOnDismissListener{
                // Hides the keyboard that was forced visible after show, then clears the reference
                // so onConfigurationChanged has nothing left to dismiss.
                currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                currentDialog = null
            }
            setOnShowListener {
                // Places the cursor at the start of the field when the dialog appears.
                countDownText.setSelection(0)
            }
        }

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
        // An exception from converting or writing the value is logged and skips the dismiss, so
        // the dialog stays open with the entered text.
        try {
                tuyaInterface?.let {
                    it.setIntDpsValue(index + 9,
                    timeSecondsToInt(countDownText.text.toString()))
                }
                currentDialog?.let { it.dismiss() }
            } catch (e: Exception) {
                Log.e(TAG,"${e.toString()}" )
            }
        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.let { it.dismiss() }
        }
        currentDialog?.setContentView(view)
        // The non-null assertion holds because currentDialog was assigned at the top of this
        // method. The width is set before the dialog is shown.
        setDialogWidth(this, currentDialog!!, 320.0f)
        currentDialog?.show()
        currentDialog?.let {
            // Forces the soft keyboard up so the countdown can be typed at once.
            it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }


    }



    /**
     * Only result code 27 is handled, whatever the request code. This screen then returns result 1
     * to its own caller and closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The device was deleted in the settings screen
        if (resultCode == 27) {
            setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
