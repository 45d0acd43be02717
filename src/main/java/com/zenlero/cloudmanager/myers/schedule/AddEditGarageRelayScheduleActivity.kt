/*
 * Lets the user add, edit or remove one timed action on a single channel of a Tuya garage relay.
 * onCreate decides between the add and edit modes, builds the relay and its listener, and wires
 * the buttons; initView then copies the Timer into the widgets. readView copies the widgets back
 * into the same Timer just before it is sent to the relay. Each relay callback hides the loading
 * overlay; the success callbacks also set their own result code and close the screen. The loops
 * string and the day check boxes share one index order, set by the days list.
 */
package com.zenlero.cloudmanager.myers.schedule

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
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.tuya.smart.sdk.bean.Timer

class AddEditGarageRelayScheduleActivity : SwipeRightActivity() {
    private val TAG = AddEditGarageRelayScheduleActivity::class.qualifiedName

    /**
     * Read from the intent before initDefaultTimer runs, so a new timer's value names the right
     * channel; stays 1 when the extra is absent.
     */
    var channel = 1

    /**
     * The one Timer that initView, readView, the action toggle and the relay calls all read and
     * change.
     */
    var timer: Timer = Timer()

    /**
     * Stays null if the activity has no intent, and then every relay call and the title lookup are
     * skipped.
     */
    var relay : DeviceTuyaGarageRelay? = null

    var days: ArrayList<AppCompatCheckBox> = ArrayList()

    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_garage_relay_schedule)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val appSettings = AppSettings.getInstance(this)
        // Index 0 is Sunday, matching the Tuya loops string
        val buttonArray = arrayOf<AppCompatCheckBox>(
            findViewById(R.id.day_7),
            findViewById(R.id.day_1),
            findViewById(R.id.day_2),
            findViewById(R.id.day_3),
            findViewById(R.id.day_4),
            findViewById(R.id.day_5),
            findViewById(R.id.day_6))
        // readView walks this list in order, so its order sets which character of loops each box
        // writes.
        days = arrayListOf(*buttonArray)

        if(intent != null) {
            val id = intent.getStringExtra("tuya_device_id_intent_name")
            channel = intent.getIntExtra("tuya_channel_intent_name", 1)
            if(intent.hasExtra("tuya_schedule_intent_name")) {
                // Edit mode: the schedule arrives as Gson JSON and replaces the default Timer, so
                // remove_btn and save_button stay visible.
                timer = Gson().fromJson(intent.getStringExtra("tuya_schedule_intent_name"), object: TypeToken<Timer>() {}.type)
                findViewById<LinearLayout>(R.id.add_button).visibility = View.GONE
            } else {
                initDefaultTimer()
                findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
                findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            }
            // A missing home falls back to 0 and a missing device id to an empty string.
            relay = DeviceTuyaGarageRelay(this, appSettings.currentHome?.homeId ?: 0L, id ?: "")
        }
        title = relay?.getSwitchName(channel)

        relay?.tuyaGarageRelayListener = object : DeviceTuyaGarageRelay.TuyaGarageRelayListener {
            override fun onRelayChanged(id: Int, isOn: Boolean) {}

            override fun onRelayTimerChanged(value: Int, timer: Int) {}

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

            // The error code and message are ignored and a generic error is shown; the screen
            // stays open, so the user can try again.
            override fun onError(errorCode: String, errorMsg: String) {
                showCloudError(this@AddEditGarageRelayScheduleActivity, CloudError.UNKNOWN.errorCode)
                stopLoadingAnimation()
            }

            override fun onRelayIntervalChanged(interval: Int) {}

            override fun onTurnRelayOnOnPowerChanged(mode: Boolean) {}

            override fun onGarageStateChanged(mode: ITuyaInterface.GarageState) {}

        }

        findViewById<LinearLayout>(R.id.add_button).setOnClickListener {
            startLoadingAnimation()
            // readView must run before the call, otherwise the relay gets the values the Timer
            // held when the screen opened.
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

        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener {
            startLoadingAnimation()
            // Sends the Timer as loaded without calling readView, so unsaved edits on screen are
            // not part of the removal.
            relay?.removeTimerTask(timer)

        }

        initView()

    }

    fun initDefaultTimer() {
        // For channel 1 this gives {"1": true}; the action toggle later swaps the literal
        // true/false text inside this string.
        timer.value = "{\"" + channel + "\": true}"
        timer.time = "00:00"
        timer.loops = "0000000"
        timer.isAppPush = true
        timer.status = 1
    }

    fun readView() {
        timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        // Every timer sent from here is saved with status 1, whatever it held before.
        timer.status = 1

        // With repeat on and only Sunday and Monday checked, the loop yields "1100000"; with
        // repeat off, every day reads as 0.
        if(findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked) {
            timer.loops = ""
            for(day in days) {
                timer.loops += if(day.isChecked) "1" else "0"
            }
        } else {
            timer.loops = "0000000"
        }
        timer.remark = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        // The time comes from the label, which only askUserTime changes, not from the Timer.
        timer.time = findViewById<TextView>(R.id.time_schedule_value).text.toString()
    }

    fun initView() {

        // The week switch is on only when no day box is unchecked, for example six checked and one
        // unchecked turns it off.
        val buttonCheckListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            findViewById<SwitchCompat>(R.id.week_switcher).isChecked = !days.any { c -> !c.isChecked }
        }
        findViewById<AppCompatCheckBox>(R.id.day_1).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_2).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_3).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_4).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_5).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_6).setOnCheckedChangeListener(buttonCheckListener)
        findViewById<AppCompatCheckBox>(R.id.day_7).setOnCheckedChangeListener(buttonCheckListener)

        val repeatSwitcherChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.week_block).visibility = if(isChecked) View.VISIBLE else View.GONE
        }
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).setOnCheckedChangeListener(repeatSwitcherChangeListener)

        // Day listeners are registered above, so each isChecked assignment below also recomputes
        // the week switch.
        findViewById<AppCompatEditText>(R.id.name_text).setText(timer.remark)
        findViewById<TextView>(R.id.time_schedule_value).text = if(timer.time.isEmpty()) "00:00" else timer.time
        // An empty value shows the turn-on label; otherwise any "true" in the JSON text picks turn
        // on.
        findViewById<TextView>(R.id.action_schedule_value).text = if(timer.value.isEmpty()) getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on) else {
            if(timer.value.contains("true")) getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on) else getString(
                R.string.devices_settings_relay_settings_relay_schedule_action_turn_off
            )
        }
        findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = timer.isAppPush
        // Any loops other than seven zeros counts as repeating; the listener above shows or hides
        // week_block when this value changes.
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = timer.loops != "0000000"
        findViewById<SwitchCompat>(R.id.week_switcher).isChecked = timer.loops == "1111111"
        // Expects loops to hold at least seven characters; index 0 goes to day_7 and 1 to 6 go to
        // day_1 to day_6, matching days.
        findViewById<AppCompatCheckBox>(R.id.day_1).isChecked = timer.loops[1] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_2).isChecked = timer.loops[2] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_3).isChecked = timer.loops[3] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_4).isChecked = timer.loops[4] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_5).isChecked = timer.loops[5] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_6).isChecked = timer.loops[6] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_7).isChecked = timer.loops[0] == '1'

        // A tap on the whole row flips the switch and writes the new state into the Timer at once.
        findViewById<ConstraintLayout>(R.id.push_notification_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = !findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
            timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        }

        // After flipping repeat, every day box takes the week switch's current state, so all days
        // end up checked or all unchecked.
        findViewById<ConstraintLayout>(R.id.repeat_schedule_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = !findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked
            for (day in days) {
                day.isChecked = findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            }
        }

        // The week switcher follows the day boxes through their listener
        findViewById<RelativeLayout>(R.id.week_switcher_block).setOnClickListener {
            // The new state is the opposite of the switch: with one day unchecked the switch is
            // off, so a tap checks all seven.
            val checkAll = !findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            for (day in days) {
                day.isChecked = checkAll
            }
        }

        findViewById<ConstraintLayout>(R.id.action_schedule_block).setOnClickListener {
            // Only the text in value changes here; nothing is sent to the relay until add or save
            // is pressed.
            if(timer.value.contains("true")) {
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
     * Runs on the UI thread, so relay callbacks from other threads may also call it.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            // The GONE check means a second call while loading neither restarts the fade nor the
            // image animation.
            if(findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
                // An empty click listener makes the overlay take taps, so the controls beneath it
                // don't react while a request runs.
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                // Fades the overlay from fully transparent to opaque over 5000 ms.
                findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1.0f).duration = 5000L
                findViewById<FrameLayout>(R.id.loading_frame).animate().setListener(null)

                val image = findViewById<ImageView>(R.id.loading_image)
                image.startLoadingAnimation()
            }

        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            // Hides the overlay at once, with no fade back out.
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val image = findViewById<ImageView>(R.id.loading_image)
            image.stopLoadingAnimation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The dismiss listener set in askUserTime then clears currentDialog.
        currentDialog?.dismiss()
    }

    /**
     * Opens a dialog pre-filled with the shown time; OK copies the edited text to the label only,
     * and readView later puts it into the Timer.
     */
    fun askUserTime() {

        currentDialog = Dialog(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.relay_schedule_set_time_dialog, null)
        val timeText = view.findViewById<AppCompatEditText>(R.id.time_text)
        timeText.setText(findViewById<TextView>(R.id.time_schedule_value).text)
        timeText.addTextChangedListener(TimeTextWatcher(timeText))
        // Clearing the field on dismiss lets onConfigurationChanged skip dialogs that are already
        // closed.
        currentDialog?.setOnDismissListener { currentDialog = null }


        val okButton = view.findViewById<View>(R.id.positive_btn)
        okButton.setOnClickListener {
            try {
                val newTime = timeText.text
                findViewById<TextView>(R.id.time_schedule_value).text = newTime
                currentDialog?.dismiss()
            } catch (exc: Exception) {
                Log.e(TAG, exc.toString())
            }
        }

        val cancelButton = view.findViewById<View>(R.id.negative_btn)
        cancelButton.setOnClickListener {
            currentDialog?.dismiss()
        }

        currentDialog?.setContentView(view)

        val lp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        lp.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = lp
        // The !! holds because currentDialog was assigned at the top of this method; 320 is the
        // width value passed to setDialogWidth.
        setDialogWidth(this, currentDialog!!, 320.0f)

        currentDialog?.show()

    }

}
