/*
 * Android screen for creating, editing or deleting one scheduled relay task (a Tuya `Timer`) on a
 * single channel of a smart relay. `onCreate` reads the device id, channel and an optional JSON
 * timer from the intent. A timer in the intent means edit mode; without one a default timer is
 * built and the screen is in add mode. `initView` copies the timer into the widgets, and
 * `readView` copies widget state back just before add or update. The relay's listener callbacks
 * close the screen with result code 29 (added), 31 (updated) or 30 (removed), and show a loading
 * overlay between request and reply.
 */
package com.zenlero.cloudmanager.myers.schedule

import android.annotation.SuppressLint
import android.app.Dialog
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
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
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

class AddEditRelayScheduleActivity : SwipeRightActivity() {
    private val TAG = AddEditRelayScheduleActivity::class.qualifiedName

    /**
     * Stays null when the activity has no intent, so every call through it is null-safe.
     */
    var relay: DeviceTuyaSmartRelay? = null
    var channel: Int = 1
    /**
     * Starts as a blank `Timer`; in edit mode it is replaced by the deserialized one, in add mode
     * it is filled by `initDefaultTimer`.
     */
    var timer: Timer = Timer()
    /**
     * Index i of this list matches character i of `timer.loops`, both when `readView` builds the
     * string and when `initView` reads it back.
     */
    var days: ArrayList<AppCompatCheckBox> = arrayListOf()
    /**
     * Set by `askUserTime` and reset to null by the dialog's dismiss listener, so it is non-null
     * only while the time dialog exists.
     */
    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_relay_schedule)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val instance = AppSettings.getInstance(this)
        // Order follows the loops string, which starts with day_7
        days = arrayListOf(
            findViewById(R.id.day_7),
            findViewById(R.id.day_1),
            findViewById(R.id.day_2),
            findViewById(R.id.day_3),
            findViewById(R.id.day_4),
            findViewById(R.id.day_5),
            findViewById(R.id.day_6),
        )



        // Stays empty when the extra is missing, and the relay is still built with it.
        var deviceId = ""
        if (intent != null) {
            deviceId = intent.getStringExtra("tuya_device_id_intent_name") ?: ""
            channel = intent.getIntExtra("tuya_channel_intent_name", 1)
            // The schedule extra alone picks the mode: edit hides the add button, add hides save
            // and remove.
            if (intent.hasExtra("tuya_schedule_intent_name")) {
                val json = intent.getStringExtra("tuya_schedule_intent_name")
                val listType = object : TypeToken<Timer>() {}.type
                timer = Gson().fromJson(json, listType)
                findViewById<LinearLayout>(R.id.add_button).visibility = View.GONE
            } else {
                // Must run after `channel` is read above, because the default action is keyed by
                // the channel number.
                initDefaultTimer()
                findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
                findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            }
            relay = DeviceTuyaSmartRelay(
                this,
                instance.currentHome?.homeId ?: 0L,
                deviceId
            )
        }

        title = relay?.getSwitchName(channel)
        // Only the error and task callbacks act; the state-change callbacks are left empty on this
        // screen.
        relay?.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {
            // Any error shows the generic unknown cloud error and removes the overlay, but the
            // screen stays open so the user can try again.
            override fun onError(error: String, msg: String) {
                showCloudError(this@AddEditRelayScheduleActivity, CloudError.UNKNOWN.errorCode)
                stopLoadingAnimation()
            }

            override fun onRelayChanged(index: Int, state: Boolean) {
            }

            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {
            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
            }

            override fun onRelayIntervalChanged(interval: Int) {
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
            }

            override fun onRelayTaskAdded(task: Timer) {
                setResult(29)
                stopLoadingAnimation()
                finish()
            }

            override fun onRelayTaskUpdated(task: Timer) {
                setResult(31)
                stopLoadingAnimation()
                finish()
            }

            override fun onRelayTaskRemoved(task: Timer) {
                setResult(30)
                stopLoadingAnimation()
                finish()
            }
        }

        // `readView` runs first so the request carries the current form state; the overlay stays
        // up until a listener callback ends it.
        findViewById<LinearLayout>(R.id.add_button).setOnClickListener {
            startLoadingAnimation()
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

        // Removal skips `readView`, so it sends the timer as it was loaded, not as edited.
        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener {
            startLoadingAnimation()
            relay?.removeTimerTask(timer)
        }


        // Runs after `timer` and `days` are ready, since it reads both into the widgets.
        initView()
    }

    fun initDefaultTimer(){
        // Builds a JSON object keyed by channel, e.g. channel 2 gives {"2": true}; `initView` and
        // the action row later only check and swap the words true and false in it.
        timer.value = "{\"${channel}\": true}"
        timer.time = "00:00"
        // Seven zeros mean no repeat day; `initView` treats this exact value as repeat off.
        timer.loops = "0000000"
        timer.isAppPush = true
        timer.status = 1
    }

    /**
     * Copies the form into `timer` but leaves `value` alone, because the action row changes
     * `value` directly.
     */
    fun readView(){
        timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked

        timer.status = 1


        // With repeat off the day boxes are ignored and all seven days are cleared. With repeat
        // on, the string is built in `days` order, e.g. only day_7 and day_1 checked gives
        // "1100000".
        if(findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked){
            var res = ""
            days.forEach {
                res += if(it.isChecked) "1" else "0"
            }
            timer.loops = res
        }else{
            timer.loops = "0000000"
        }

        timer.remark = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        // The time is taken as displayed, in whatever form the time dialog left it.
        timer.time = findViewById<TextView>(R.id.time_schedule_value).text.toString()


    }

    fun initView(){
        // Shared by all seven day boxes: the week switch is on exactly when every day is checked.
        val listener = CompoundButton.OnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->
            findViewById<SwitchCompat>(R.id.week_switcher).isChecked = days.all { it.isChecked }
        }
        findViewById<AppCompatCheckBox>(R.id.day_1).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_2).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_3).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_4).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_5).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_6).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_7).setOnCheckedChangeListener(listener)



        // Registered before the switch is set from the timer below, so that assignment also shows
        // or hides the week block if it changes the switch.
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<LinearLayout>(R.id.week_block).visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<AppCompatEditText>(R.id.name_text).setText(timer.remark)
        findViewById<TextView>(R.id.time_schedule_value).text = if(timer.time.isEmpty()) "00:00" else timer.time

        // An empty value or one containing true shows turn on; anything else shows turn off.
        findViewById<TextView>(R.id.action_schedule_value).text = if(timer.value.isEmpty()) getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on) else {
            if(timer.value.contains("true")){
                getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
            }else{
                getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
            }
        }


        findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = timer.isAppPush
        // The day assignments below expect `loops` to hold at least seven characters. Each
        // assignment fires the day listener, so the week switch ends up matching the boxes.
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = timer.loops != "0000000"
        findViewById<SwitchCompat>(R.id.week_switcher).isChecked = timer.loops == "1111111"
        findViewById<AppCompatCheckBox>(R.id.day_1).isChecked = timer.loops[1] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_2).isChecked = timer.loops[2] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_3).isChecked = timer.loops[3] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_4).isChecked = timer.loops[4] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_5).isChecked = timer.loops[5] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_6).isChecked = timer.loops[6] == '1'
        // Character 0 belongs to day_7, matching the first entry of `days`.
        findViewById<AppCompatCheckBox>(R.id.day_7).isChecked = timer.loops[0] == '1'

        // Tapping the whole row toggles the switch and stores the result at once; `readView` later
        // reads the same switch again.
        findViewById<ConstraintLayout>(R.id.push_notification_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = !findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
            timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        }
        // Toggles repeat and then sets every day to the week switch's current state, so an
        // all-days week keeps all boxes checked.
        findViewById<ConstraintLayout>(R.id.repeat_schedule_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = !findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked
            days.forEach {
                it.isChecked = findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            }
        }
        // Inverts the week switch through the days: setting each box fires the day listener, which
        // updates the switch. For example, with week off, all seven boxes get checked and the
        // listener turns week on.
        findViewById<RelativeLayout>(R.id.week_switcher_block).setOnClickListener {
            val res = !findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            days.forEach {
                it.isChecked = res
            }
        }

        // Swaps the word in the JSON value, e.g. {"1": true} becomes {"1": false}, and updates the
        // label to match.
        findViewById<ConstraintLayout>(R.id.action_schedule_block).setOnClickListener {
            if(timer.value.contains("true")){
                timer.value = timer.value.replace("true", "false")
                findViewById<TextView>(R.id.action_schedule_value).text = getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
            }else{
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
     * Wrapped in `runOnUiThread` because it may be called off the main thread. The visibility
     * check keeps repeated calls from restarting the fade. The empty click listener makes the
     * overlay swallow taps so the form can't be used during a request.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {}
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                // Fades the overlay in over 5000 ms.
                findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f)
                    .setDuration(5000)
                    .setListener(null)
                val loadingImage: ImageView = findViewById(R.id.loading_image)
                startLoadingAnimation(loadingImage)
            }

        }
    }

    /**
     * Hides the overlay at once, with no fade-out.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val loadingImage: ImageView = findViewById(R.id.loading_image)
            stopLoadingAnimation(loadingImage)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes the screen without saving.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing here also clears `currentDialog` through the dismiss listener set in
        // `askUserTime`.
        currentDialog?.dismiss()
    }

    /**
     * Shows a dialog pre-filled with the displayed time. Confirming only changes that label;
     * `timer.time` is updated later by `readView` on add or save, and cancelling leaves everything
     * unchanged.
     */
    fun askUserTime() {
        currentDialog = Dialog(this)
        val inflater = layoutInflater
        @SuppressLint("InflateParams", "ViewHolder") val dialogView: View = inflater.inflate(R.layout.relay_schedule_set_time_dialog, null)
        val hourText = dialogView.findViewById<AppCompatEditText>(R.id.time_text)
        hourText.setText(findViewById<TextView>(R.id.time_schedule_value).text)

        // The watcher edits the same field it watches while the user types.
        hourText.addTextChangedListener(TimeTextWatcher(hourText))
        currentDialog?.setOnDismissListener {
            currentDialog = null
        }

        dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            try {
                // Errors here are only logged, and the dialog then stays open.
                findViewById<TextView>(R.id.time_schedule_value).text = hourText.text
                currentDialog?.dismiss()

            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }
        currentDialog?.setContentView(dialogView)
        val params = WindowManager.LayoutParams()
        // Copies the window's current attributes and writes them back before `setDialogWidth`
        // applies the 320f width.
        params.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = params
        setDialogWidth(this, currentDialog!!, 320f)
        currentDialog?.show()
    }
}
