/*
 * Shows one smart plug as a single remote-control button whose look follows the plug's online,
 * on/off and countdown values. onCreate reads the device from the intent, builds the button holder
 * and a DeviceTuyaSmartPlug, and registers a listener that repaints the button on relay and timer
 * changes. initView asks TuyaManager whether the device is online and repaints from the plug's
 * current values; it runs on creation, on every onStart and after errors. A tap cancels a running
 * countdown or toggles the relay, and a long press opens a dialog that writes a new countdown. The
 * settings screen can close this one through its result.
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
import androidx.appcompat.widget.Toolbar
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

class SmartPlugActivity : SwipeRightActivity() {

    /**
     * Holds exactly one entry, built in onCreate before initView is first called; every handler
     * addresses it as buttons[0].
     */
    lateinit var buttons: ArrayList<RCButton>
    private val TAG = SmartPlugActivity::class.qualifiedName

    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null

    var tuyaInterface: DeviceTuyaSmartPlug? = null
    /**
     * The countdown dialog while it is open; its dismiss listener sets this back to null.
     */
    var currentDialog: Dialog? = null

    /**
     * DISABLED is painted when the device is offline; a tap in that state re-runs the online check
     * instead of toggling.
     */
    enum class RCButtonState { ON, OFF, DISABLED }

    /**
     * Groups the views of one button with its last painted state, so a tap can decide what to do
     * from state without asking the plug.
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
         * Only a positive time changes the views: the status shows the formatted time and the icon
         * becomes the cancel-timer image. Zero or a negative value leaves the views as they are,
         * so removing timer text relies on setButtonState repainting.
         */
        fun setTimer(time: Int) {
            if (time > 0) {
                status.text = intToTimeSeconds(time)
                status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                image.setImageResource(R.drawable.smart_plug_cancel_timer)
            }
        }

        /**
         * Sets background, icon, status text and colour for the new state, then stores it; this
         * overwrites any timer text that setTimer put in the status field.
         */
        fun setButtonState(newState: RCButtonState) {
            when (newState) {
                RCButtonState.ON -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_on)
                    image.setImageResource(R.drawable.poweron_enabled_icon)
                    status.text = "${ctx.getString(R.string.devices_settings_smart_plug_status_on)}"
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_disarm_button_color))
                }
                RCButtonState.OFF -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_disabled)
                    image.setImageResource(R.drawable.poweron_icon)
                    status.text = "${ctx.getString(R.string.devices_settings_smart_plug_status_off)}"
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_unknown_color))
                }
                RCButtonState.DISABLED -> {
                    imageBackground.setImageResource(R.drawable.smart_plug_remote_control_off)
                    image.setImageResource(R.drawable.refresh_circle_big)
                    status.text = "${ctx.getString(R.string.devices_settings_smart_plug_status_offline)}"
                    status.setTextColor(ContextCompat.getColor(ctx, R.color.satel_arm_button_color))
                }
            }
            state = newState
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_plug)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Both extras are optional; without a device, currentItem stays null and the title is left
        // unchanged.
        if (intent != null) {
            if (intent.hasExtra("device"))
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?

            if (intent.hasExtra("current_folder_name"))
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
        }

        currentItem?.let {
            actionBar?.title = it.name
        }

        buttons = arrayListOf(RCButton(
            ctx = this,
            state = RCButtonState.DISABLED,
            imageBackground = findViewById(R.id.remote_control_bg),
            image = findViewById(R.id.icon1),
            button = findViewById(R.id.button1),
            status = findViewById(R.id.status)
        ))

        // Home id falls back to 0 and the device id to an empty string when no home or device is
        // known.
        tuyaInterface = DeviceTuyaSmartPlug(
            this,
            AppSettings.getInstance(this).currentHome?.homeId ?: 0L,
            currentItem?.tuyaId ?: ""
        )

        // Only relay and timer updates repaint the button, and their index argument is ignored
        // because there is one button; an error re-runs the online check, and the other callbacks
        // do nothing here.
        tuyaInterface?.tuyaSmartPlugListener = object: DeviceTuyaSmartPlug.TuyaSmartPlugListener {

            override fun onRelayChanged(index: Int, state: Boolean) {
                if (state) buttons[0].setButtonState(RCButtonState.ON)
                else buttons[0].setButtonState(RCButtonState.OFF)
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
                buttons[0].setTimer(time)
            }

            override fun onError(error: String, msg: String) { initView() }
            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {}
            override fun onRelayIntervalChanged(interval: Int) {}
            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {}
        }

        // Opens the advanced settings with the device; its result comes back through
        // onActivityResult.
        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener { view ->
            val intent = Intent(this, AdvancedDeviceSettingsActivity::class.java).apply {
                putExtra("curent_device_intent_name", currentItem)
            }
            startActivityForResult(intent, 1)
        }

        initView()

        // A tap reads the countdown first: a positive value is cancelled by writing 0, and the
        // current state is repainted to clear the timer text. Otherwise the relay is switched to
        // the opposite of the painted state, e.g. ON with timer 0 calls toggleSwitch(false), and
        // DISABLED re-checks whether the device is online. Nothing happens when the plug returns
        // no timer value.
        findViewById<ConstraintLayout>(R.id.button1).setOnClickListener {
            val timerValue = tuyaInterface?.getIntDpsValue(9)
            if (timerValue != null)
                if (timerValue > 0) {
                    // cancel timer
                    tuyaInterface?.setIntDpsValue(9, 0)
                    buttons[0].setButtonState(buttons[0].state)
                } else {
                    when (buttons[0].state) {
                        RCButtonState.ON -> tuyaInterface?.toggleSwitch(false)
                        RCButtonState.OFF -> tuyaInterface?.toggleSwitch(true)
                        RCButtonState.DISABLED -> initView()
                    }
                }
        }

        // Returning true consumes the long press so no tap follows it.
        findViewById<ConstraintLayout>(R.id.button1).setOnLongClickListener {
            askUserTimeRange()
            true
        }
    }

    /**
     * Creates a new TuyaManager on each call and repaints in its isOnline callback. When online it
     * paints ON only when getSwitchState is true; null or false paints OFF. It then applies the
     * countdown, which shows only when positive. When offline it paints DISABLED.
     */
    fun initView() {
        val tuyaManager = TuyaManager(this)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun isOnline(state: Boolean) {
                val timerValue = tuyaInterface?.getIntDpsValue(9)
                val relayState = tuyaInterface?.getSwitchState()
                if (state) {
                    if (relayState == true) {
                        buttons[0].setButtonState(RCButtonState.ON)
                    } else {
                        buttons[0].setButtonState(RCButtonState.OFF)
                    }

                    timerValue?.let {
                        if (it > 0) {
                            buttons[0].setTimer(it)
                        } else {
                            buttons[0].setTimer(it)
                        }
                    }
                } else {
                    buttons[0].setButtonState(RCButtonState.DISABLED)
                }
            }

            override fun finished(success: Boolean) { }
        }

        tuyaManager.checkIfOnline(currentItem?.tuyaId ?: "")
    }

    /**
     * Refreshes each time the screen becomes visible, e.g. after returning from settings; on first
     * launch the check therefore runs twice, once from onCreate and once here.
     */
    override fun onStart() {
        initView()
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * The open countdown dialog is dismissed rather than kept across the change; its dismiss
     * listener then clears currentDialog.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runOnUiThread {
            currentDialog?.dismiss()
        }
    }

    /**
     * TimeSecondsTimeWatcher formats the text while it is typed. The positive button converts it
     * with timeSecondsToInt and writes it to data point 9, the value the tap handler reads as the
     * countdown.
     */
    fun askUserTimeRange() {
        currentDialog = ZenleroDialog(this)
        val contentView: View = layoutInflater.inflate(R.layout.relay_countdown_dialog, null)
        val edit = contentView.findViewById<AppCompatEditText>(R.id.count_down_text)
        edit.addTextChangedListener(TimeSecondsTimeWatcher(edit))
        // Every dismissal, whether from either button or a configuration change, passes through
        // here, which hides the keyboard and drops the reference.
        currentDialog?.setOnDismissListener {
            currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)// hide keyboard
            currentDialog = null
        }
        currentDialog?.setOnShowListener(DialogInterface.OnShowListener {
            edit.setSelection(0)
        })

        contentView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // If conversion or the write throws, the error is only logged and the dialog stays
            // open, so the user can correct the value.
            try {
                tuyaInterface?.setIntDpsValue(9, timeSecondsToInt(edit.text.toString()))
                currentDialog?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        contentView.findViewById<View>(R.id.negative_btn).setOnClickListener { currentDialog?.dismiss() }
        currentDialog?.setContentView(contentView)
        // The width is set after the content is attached and before show; the !! relies on
        // currentDialog having been assigned at the top of this method.
        setDialogWidth(this, currentDialog!!, 320f)
        currentDialog?.show()
        // The keyboard mode is set after show, so the countdown field opens with the keyboard
        // visible.
        currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // the settings screen reports a removed device
        if (resultCode == 27) {
            // Result 1 is passed back to the screen that started this one before closing; any
            // other result code only reaches the default handling below.
            setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
