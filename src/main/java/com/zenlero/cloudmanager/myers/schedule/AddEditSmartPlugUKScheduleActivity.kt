/*
 * Lets the user create or edit one timer task for a single channel of a smart relay, then sends it
 * to the device and closes. onCreate reads the intent and decides the mode. If a JSON timer is
 * passed, it edits that timer; if not, it builds a default one. It then creates the relay,
 * registers a listener and calls initView to copy the timer into the widgets. The add, save and
 * remove buttons call readView to copy the widgets back into the shared timer and hand it to the
 * relay. The relay callbacks set a result code, hide the loading overlay and finish the activity.
 */
package com.zenlero.cloudmanager.myers.schedule

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.app.Dialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.tuya.smart.sdk.bean.Timer

class AddEditSmartPlugUKScheduleActivity : SwipeRightActivity() {

    /**
     * Channel used for the switch name and the default timer value. onCreate overwrites it from
     * the intent, so the initial 1 is only a placeholder.
     */
    var channel = 1
    /**
     * The open time dialog, or null when none is shown. The dialog's dismiss listener clears it.
     */
    var currentDialog: Dialog? = null
    /**
     * The single timer that the widgets read from and write into. onCreate replaces it before
     * initView runs, so every handler works on the same instance.
     */
    var timer: Timer = Timer()
    /**
     * Checkboxes in loops order: index 0 is day_7, then day_1 to day_6. readView and initView both
     * depend on this order.
     */
    var days: ArrayList<AppCompatCheckBox> = arrayListOf()
    var relay: DeviceTuyaSmartRelay? = null
    private val TAG = AddEditSmartPlugUKScheduleActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_relay_schedule)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
        }

        val settings = AppSettings.getInstance(this)

        // The order here fixes which character of loops each checkbox maps to. For example,
        // checking only day_7 and day_1 gives "1100000".
        days = arrayListOf(
            findViewById(R.id.day_7),
            findViewById(R.id.day_1),
            findViewById(R.id.day_2),
            findViewById(R.id.day_3),
            findViewById(R.id.day_4),
            findViewById(R.id.day_5),
            findViewById(R.id.day_6)
        )

        if (intent != null) {
            val deviceId = intent.getStringExtra("tuya_device_id_intent_name")
                // Inverts the extra: 2 becomes 1, and 1, a missing extra or any other value
                // becomes 2.
                channel = intent.getIntExtra("tuya_channel_intent_name", 1).let {
                if (it == 2)
                    1
                else
                    2
            }
            // A schedule extra means edit mode, so only save and remove stay visible. Without it
            // the screen is in add mode and only the add button is left.
            if (intent.hasExtra("tuya_schedule_intent_name")) {
                timer = Gson().fromJson<Timer>(
                    intent.getStringExtra("tuya_schedule_intent_name"),
                    object : TypeToken<Timer>() {}.type
                )
                findViewById<LinearLayout>(R.id.add_button).visibility = View.GONE
            } else {
                initDefaultTimer()
                findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
                findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            }

            // A missing home id or device id is replaced by a fallback instead of passing null to
            // the relay.
            relay = DeviceTuyaSmartRelay(this, settings.currentHome?.homeId?:0L, deviceId ?: "")
        }

        // Stays null when there was no intent, because relay is then never created.
        title = relay?.getSwitchName(channel)

        relay?.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {
            // Each success callback sets its own result code (31 updated, 29 added, 30 removed) so
            // the caller can tell which operation finished.
            override fun onRelayTaskUpdated(task: Timer) {
                setResult(31)
                stopLoadingAnimation()
                finish()
            }
            override fun onRelayTaskAdded(task: Timer) {
                setResult(29)
                stopLoadingAnimation()
                finish()
            }
            override fun onRelayTaskRemoved(task: Timer) {
                setResult(30)
                stopLoadingAnimation()
                finish()
            }
            // On error the overlay is hidden but the activity stays open, so the user can retry
            // with the same inputs.
            override fun onError(error: String, msg: String) {
                showCloudError(this@AddEditSmartPlugUKScheduleActivity, CloudError.UNKNOWN.errorCode)
                stopLoadingAnimation()
            }
            override fun onRelayIntervalChanged(interval: Int) {}
            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {}
            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {}
            override fun onRelayChanged(index: Int, state: Boolean) {}
            override fun onRelayTimerChanged(index: Int, time: Int) {}
        }

        findViewById<LinearLayout>(R.id.add_button).setOnClickListener {
            startLoadingAnimation()
            // readView must run before the relay call so the timer holds the current widget state.
            readView()
            relay?.addTimerTask(timer)
        }

        findViewById<LinearLayout>(R.id.save_button).setOnClickListener {
            startLoadingAnimation()
            readView()
            relay?.updateTimerTask(timer)
        }

        findViewById<LinearLayout>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        // Remove sends the timer as it came in, without reading the widgets first.
        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener {
            startLoadingAnimation()
            relay?.removeTimerTask(timer)
        }

        initView()
    }

    /**
     * The value JSON keys the opposite channel number. Channel 1 gives {"2": true} and channel 2
     * gives {"1": true}, so a new task turns the switch on by default. loops "0000000" means no
     * repeat days.
     */
    fun initDefaultTimer() {
        timer.value = """{"${if (channel == 1) 2 else 1}": ${true}}"""
        timer.time = "00:00"
        timer.loops = "0000000"
        timer.isAppPush = true
        timer.status = 1
    }

    /**
     * Copies the widgets into the shared timer. status is always forced to 1.
     */
    fun readView() {
        timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        timer.status = 1

        // When repeat is off, the day checkboxes are ignored and all seven loops characters become
        // 0.
        if (findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked)
            timer.loops = days.joinToString(separator = "") { day -> if (day.isChecked) "1" else "0" }
        else
            timer.loops = "0000000"
        timer.remark = findViewById<AppCompatEditText>(R.id.name_text).text.toString()

        // Takes the time exactly as the label shows it, which the time dialog sets.
        timer.time = findViewById<TextView>(R.id.time_schedule_value).text.toString()
    }

    /**
     * Must run after the timer is chosen, because it fills every widget from it. The checkbox
     * listeners are attached before the checkboxes are set, so they fire during setup and keep
     * week_switcher consistent.
     */
    fun initView() {
        // Shared by all seven checkboxes. The week switch is on only while every day is checked.
        val cl = CompoundButton.OnCheckedChangeListener { _, _ ->
            val swi = findViewById<SwitchCompat>(R.id.week_switcher)
            swi.isChecked = days.all { it.isChecked }
        }
        findViewById<AppCompatCheckBox>(R.id.day_1).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_2).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_3).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_4).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_5).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_6).setOnCheckedChangeListener(cl)
        findViewById<AppCompatCheckBox>(R.id.day_7).setOnCheckedChangeListener(cl)
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                findViewById<LinearLayout>(R.id.week_block).visibility = View.VISIBLE
            else
                findViewById<LinearLayout>(R.id.week_block).visibility = View.GONE
        }


        findViewById<AppCompatEditText>(R.id.name_text).setText(timer.remark)
        findViewById<TextView>(R.id.time_schedule_value).text =
            if (timer.time.isEmpty()) "00:00" else timer.time

        // An empty value or one containing "true" shows turn on; any other value shows turn off.
        findViewById<TextView>(R.id.action_schedule_value).text = if (timer.value.isEmpty()) {
            getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
        } else {
            if (!timer.value.contains("true"))
                getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
            else
                getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
        }

        findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = timer.isAppPush
        // Expects loops to hold at least seven characters; the indexes below read positions 0 to
        // 6.
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked  = timer.loops != "0000000"
        findViewById<SwitchCompat>(R.id.week_switcher).isChecked  = timer.loops == "1111111"
        // Positions 1 to 6 map to day_1 to day_6, and position 0 maps to day_7, matching the days
        // list.
        findViewById<AppCompatCheckBox>(R.id.day_1).isChecked  = timer.loops[1] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_2).isChecked  = timer.loops[2] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_3).isChecked  = timer.loops[3] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_4).isChecked  = timer.loops[4] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_5).isChecked  = timer.loops[5] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_6).isChecked  = timer.loops[6] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_7).isChecked  = timer.loops[0] == '1'

        findViewById<ConstraintLayout>(R.id.push_notification_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = !findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
            timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        }

        // Toggles the repeat switch, then sets every day checkbox to the current week switch
        // state.
        findViewById<ConstraintLayout>(R.id.repeat_schedule_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = !findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked
            days.forEach { it.isChecked = findViewById<SwitchCompat>(R.id.week_switcher).isChecked }
        }

        // Flips all days together. The week switch then updates through the shared checkbox
        // listener rather than being set directly.
        findViewById<RelativeLayout>(R.id.week_switcher_block).setOnClickListener {
            val isChecked = !findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            days.forEach { it.isChecked = isChecked }
        }

        // Toggles the action by text replacement. For example, {"2": true} becomes {"2": false}. A
        // value with neither word stays unchanged, but the label still becomes turn on.
        findViewById<ConstraintLayout>(R.id.action_schedule_block).setOnClickListener {
            if (timer.value.contains("true")) {
                timer.value = timer.value.replace("true", "false")
                findViewById<TextView>(R.id.action_schedule_value).text = getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
            } else {
                timer.value = timer.value.replace("false", "true")
                findViewById<TextView>(R.id.action_schedule_value).text = getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
            }
        }

        findViewById<ConstraintLayout>(R.id.time_schedule_block).setOnClickListener {
            askUserTime()
        }
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * Posted to the UI thread because it touches views. The GONE check keeps repeated clicks from
     * restarting the fade.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).apply {
                    alpha = 0f
                    // An empty click listener makes the overlay take taps, so the controls
                    // underneath cannot be pressed while a request runs.
                    setOnClickListener {  }
                    visibility = View.VISIBLE
                    animate()
                        .alpha(1f)
                        .setDuration(5000)
                        .setListener(null)
                }
                val imageView = findViewById<ImageView>(R.id.loading_image)
                imageView.startLoadingAnimation()
            }
        }
    }

    /**
     * Also called from relay callbacks, so the view changes are posted to the UI thread.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val imageView = findViewById<ImageView>(R.id.loading_image)
            imageView.stopLoadingAnimation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Closes any open time dialog when the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.dismiss()
    }

    /**
     * Opens a dialog prefilled with the currently shown time. Confirming copies the edited text to
     * the time label, where readView picks it up.
     */
    fun askUserTime() {

        currentDialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.relay_schedule_set_time_dialog, null)
        val text = view.findViewById<AppCompatEditText>(R.id.time_text)
        text.setText(findViewById<TextView>(R.id.time_schedule_value).text)
        text.addTextChangedListener(
            TimeTextWatcher(text)
        )
        currentDialog?.setOnDismissListener { currentDialog = null }
        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            try {
                findViewById<TextView>(R.id.time_schedule_value).text = text.text
                currentDialog?.dismiss()
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.toString())
            }
        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }
        currentDialog?.setContentView(view)
        // Copies the dialog window's current attributes and applies them back before
        // setDialogWidth sets the width to 320f.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.setAttributes(lp)
        setDialogWidth(this, currentDialog!!, 320f)
        currentDialog?.show()
    }
}
