/*
 * Shows a single remote-control button for one Tuya device and lets the user switch it, cancel a
 * running countdown or set a new one. onCreate reads the device from the launching intent, builds
 * the one RCButton and a DeviceTuyaSmartPlug whose listener repaints that button whenever relay or
 * timer values change. initView asks TuyaManager whether the device is online and then paints the
 * button from the current switch state and the DPS 9 countdown. A tap toggles the switch or
 * cancels the countdown, and a long press opens a dialog for entering a countdown. The buttons
 * list must be filled before initView or any listener callback runs, because all of them read
 * buttons[0].
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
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

class SmartRadiatorActivity : SwipeRightActivity() {
    private val TAG = this::class.qualifiedName
    /**
     * Holds exactly one entry, built in onCreate, and every access uses index 0.
     */
    lateinit var buttons: ArrayList<RCButton>

    /**
     * Filled from the "device" extra; when it is absent, an empty tuyaId is passed on to the plug
     * interface and to the online check.
     */
    var currentItem: TuyaDeviceItem? = null
    /**
     * Groups the views of one on-screen button with the last state painted on it, which the tap
     * handler reads to decide whether to switch on or off.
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
         * Changes the views only for a positive time, e.g. 90 is shown through
         * intToTimeSeconds(90) with the cancel-timer icon; 0 or less leaves the old timer text in
         * place, so clearing a countdown needs a later setButtonState call.
         */
        fun setTimer(time : Int) {
            if (time > 0) {
                status.text = intToTimeSeconds(time)
                status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                image.setImageResource(R.drawable.smart_plug_cancel_timer)
            }
        }
        /**
         * Repaints the background, icon, text and colour for the new state, then records it so
         * later taps act on what is on screen.
         */
        fun setButtonState(newState: RCButtonState) {
            when (newState) {
                RCButtonState.ON -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_on)
                    image.setImageResource(R.drawable.poweron_enabled_icon)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_on)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_disarm_button_color))
                }
                RCButtonState.OFF -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_disabled)
                    image.setImageResource(R.drawable.poweron_icon)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_off)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                }
                RCButtonState.DISABLED -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_off)
                    image.setImageResource(R.drawable.refresh_circle_big)
                    status.text = ctx.getString(R.string.devices_settings_smart_plug_status_offline)
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
                }
            }
            state = newState
        }
    }

    /**
     * DISABLED marks an offline device; tapping it starts another online check instead of sending
     * a command.
     */
    enum class RCButtonState {
        ON,
        OFF,
        DISABLED,
    }

    var tuyaInterface : DeviceTuyaSmartPlug? = null

    /**
     * Set only when the "current_folder_name" extra is present.
     */
    var currentFolder: TreeItem? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_plug)
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        if (intent != null) {
            if (intent.hasExtra("device")) currentItem =
                intent.getSerializableExtra("device") as TuyaDeviceItem?
            if (intent.hasExtra("current_folder_name")) {
                currentFolder =
                    intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }
        if (currentItem != null && actionBar != null) actionBar.title = currentItem!!.name
        // Built before the plug listener is attached and before initView runs, since both of them
        // index buttons[0].
        buttons = arrayListOf(
        RCButton(
            this,
            RCButtonState.DISABLED,
            findViewById(R.id.remote_control_bg),
            findViewById(R.id.icon1),
            findViewById<ConstraintLayout>(R.id.button1),
            findViewById(R.id.status)
        ),

        )
        // Falls back to home id 0 when no current home is set, and to an empty tuyaId when no
        // device was passed.
        tuyaInterface = DeviceTuyaSmartPlug(this,
            AppSettings.getInstance(this).currentHome?.homeId ?: 0,
            currentItem?.tuyaId ?: "")
        tuyaInterface?.tuyaSmartPlugListener = object : DeviceTuyaSmartPlug.TuyaSmartPlugListener {
            // The relay index is ignored; true paints ON and false paints OFF on the only button.
            override fun onRelayChanged(index: Int, state: Boolean) {
                if (state) buttons[0].setButtonState(RCButtonState.ON) else buttons[0].setButtonState(
                    RCButtonState.OFF
                )
            }

            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {
            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
            }

            override fun onRelayIntervalChanged(interval: Int) {
            }

            // A time of 0 does not clear the shown countdown, because setTimer ignores values that
            // are not positive.
            override fun onRelayTimerChanged(index: Int, time: Int) {
                buttons[0].setTimer(time)
            }

            // Any error starts a fresh online check, which may paint the button as DISABLED.
            override fun onError(error: String, msg: String) {
                initView()
            }
        }

        // Request code 1; the result is handled in onActivityResult.
        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener(View.OnClickListener {
            var intent: Intent =
                Intent(this, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra("curent_device_intent_name", currentItem);
            startActivityForResult(intent, 1)
        });

        initView()

        findViewById<ConstraintLayout>(R.id.button1).setOnClickListener(View.OnClickListener {
            // DPS 9 holds the running countdown in seconds
            val time: Int? = tuyaInterface?.getIntDpsValue(9)
            // When tuyaInterface is null the time is null and the tap does nothing.
            if (time != null) {
                if (time > 0) {
                    // Writing 0 cancels a running countdown instead of switching the relay.
                    tuyaInterface?.setIntDpsValue(9,0)
                    // Repaints the current state over the timer text, which setTimer(0) would not
                    // remove.
                    buttons[0].setButtonState(buttons[0].state)
                } else {
                    when(buttons[0].state) {
                        RCButtonState.ON -> {
                            // The button is not repainted here; it changes when onRelayChanged
                            // reports the new relay state.
                            tuyaInterface?.toggleSwitch(false)
                        }
                        RCButtonState.OFF -> {
                            tuyaInterface?.toggleSwitch(true)
                        }
                        RCButtonState.DISABLED -> {
                            initView()
                        }
                    }
                }

            }

        })
        findViewById<ConstraintLayout>(R.id.button1).setOnLongClickListener {
            askUserTimeRange()
            // Returning true consumes the long press so the normal click does not fire as well.
            true
        }

    }
    /**
     * Creates a new TuyaManager on each call, and its isOnline callback paints the button from
     * values read at that moment.
     */
    fun initView() {
        val tuyaManager = TuyaManager(this)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun isOnline(state: Boolean) {
                val time = tuyaInterface?.getIntDpsValue(9)
                val switchState = tuyaInterface?.getSwitchState()

                if (state) {
                    // A null switch state is painted as OFF.
                    if (switchState == true) {
                        buttons[0].setButtonState(RCButtonState.ON)
                    } else {
                        buttons[0].setButtonState(RCButtonState.OFF)
                    }
                    // Both branches call setTimer, so only a positive countdown changes the
                    // display.
                    if (time != null) {
                        if (time > 0) {
                            buttons[0].setTimer(time)
                        } else {
                            buttons[0].setTimer(time)
                        }
                    }
                } else {
                    buttons[0].setButtonState(RCButtonState.DISABLED)
                }
            }

            override fun finished(success: Boolean) {
            }
        }
        tuyaManager.checkIfOnline(
            currentItem?.tuyaId ?: ""
        )
    }

    override fun onStart() {
        // Runs before super.onStart, and onCreate has already called initView, so the first start
        // triggers two online checks.
        initView()
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var rv = true
        val id = item.itemId
        // The toolbar up arrow closes the screen the same way a right swipe does.
        if (id == android.R.id.home) {
            finish()
        } else {
            rv = super.onOptionsItemSelected(item)
        }
        return rv
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing here fires the dismiss listener, which hides the keyboard and clears
        // currentDialog.
        runOnUiThread {
            if (currentDialog != null) {
                currentDialog!!.dismiss()
            }
        }
    }

    /**
     * Non-null only while a countdown dialog exists; the dismiss listener sets it back to null.
     */
    var currentDialog: Dialog? = null

    fun askUserTimeRange() {
        currentDialog = ZenleroDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.relay_countdown_dialog, null)
        val et: AppCompatEditText = dialogView.findViewById(R.id.count_down_text)
        et.addTextChangedListener(TimeSecondsTimeWatcher(et))
        // Hides the soft keyboard that was forced visible after show, then drops the reference.
        currentDialog!!.setOnDismissListener { dialogInterface: DialogInterface? ->
            if (currentDialog != null && currentDialog!!.window != null) {
                currentDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
            currentDialog = null
        }
        currentDialog!!.setOnShowListener {
            // Places the cursor at the start of the field each time the dialog appears.
            et.setSelection(0)
        }
        // Converts the typed text with timeSecondsToInt and writes it to DPS 9; if that throws,
        // the error is logged and the dialog stays open.
        dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener { view: View? ->
            try {
                val secondsStr = et.text.toString()
                tuyaInterface?.setIntDpsValue(9,
                    timeSecondsToInt(secondsStr))
                currentDialog?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener { view: View? ->
            currentDialog?.dismiss()
        }
        currentDialog!!.setContentView(dialogView)
        // Sets the dialog width with setDialogWidth using the value 320.
        setDialogWidth(this, currentDialog!!, 320f)
        currentDialog?.show()
        // The soft input mode is set after show so that the keyboard opens with the dialog.
        currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 27 from the settings screen, for any request code, makes this activity
        // finish with result 1, so its caller also gets the result.
        if (resultCode == 27) {
            setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
