/*
 * Edits one timed task for a curtain device: when the start intent carries a Gson-serialized Timer
 * it edits that task, otherwise it builds a default one to add. initView copies the Timer into the
 * form, the click handlers change the form and sometimes the Timer, and readView copies the form
 * back into the Timer just before add or save. The curtain object runs the add, update and remove
 * requests, and its listener stops the loading overlay and finishes with a distinct result code.
 * The loops string has seven characters, one per day, and position 0 matches day_7.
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
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaCurtain
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.tuya.smart.sdk.bean.Timer

/**
 * Form screen for one curtain schedule task; the user can also swipe right to close it.
 */
class AddEditCurtainScheduleActivity : SwipeRightActivity() {

    /**
     * Created in onCreate when an intent is present; if the extras hold no home or device id, it
     * falls back to 0L and an empty id.
     */
    var curtain: DeviceZigbeeTuyaCurtain? = null
    private val TAG = AddEditCurtainScheduleActivity::class.qualifiedName

    /**
     * Replaced in onCreate by the decoded Timer when editing; otherwise initDefaultTimer fills in
     * its fields.
     */
    var timer = Timer()
    /**
     * The order matters: index 0 is day_7, then day_1 to day_6, so index i here matches character
     * i of timer.loops in both readView and initView.
     */
    var days = ArrayList<AppCompatCheckBox>()
    /**
     * Holds the open time dialog so onConfigurationChanged can dismiss it; the dialog's dismiss
     * listener sets it back to null.
     */
    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_curtrain_schedule)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val appSettings = AppSettings.getInstance(this@AddEditCurtainScheduleActivity)

        days = arrayListOf(
            findViewById(R.id.day_7),
            findViewById(R.id.day_1),
            findViewById(R.id.day_2),
            findViewById(R.id.day_3),
            findViewById(R.id.day_4),
            findViewById(R.id.day_5),
            findViewById(R.id.day_6)
        )

        intent?.also {
            val deviceId = intent.getStringExtra("tuya_device_id_intent_name")
            // When this extra is present the screen edits an existing task, so the add button is
            // hidden and save and remove stay visible.
            if (intent.hasExtra("tuya_schedule_intent_name")) {
                val data = intent.getStringExtra("tuya_schedule_intent_name")
                val type = object : TypeToken<Timer>() {}.type
                timer = Gson().fromJson(data, type)
                findViewById<LinearLayout>(R.id.add_button).visibility = View.GONE
            } else {
                // Add timer
                initDefaultTimer()

                // In add mode only the add button is left, because there is no stored task yet to
                // save or remove.
                findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
                findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            }
            curtain = DeviceZigbeeTuyaCurtain(
                this@AddEditCurtainScheduleActivity,
                appSettings.currentHome?.homeId ?: 0L,
                deviceId ?: ""
            )
        }

        // getNameAndMinimizedState returns a pair, and only its first part, the display name, is
        // used as the title.
        title =
            TuyaManager.getNameAndMinimizedState(
                TuyaManager(this@AddEditCurtainScheduleActivity).getDevName(
                    curtain?.id ?: ""
                )
            ).first

        curtain?.tuyaSmartCurtainListener = object :
            DeviceZigbeeTuyaCurtain.TuyaSmartCurtainListener {
            override fun onCurtainTaskUpdated(task: Timer) {
                // Each outcome has its own result code (31 updated, 29 added, 30 removed), so the
                // caller can tell which change happened.
                setResult(31)
                this@AddEditCurtainScheduleActivity.stopLoadingAnimation()
                finish()
            }

            override fun onCurtainTaskAdded(task: Timer) {
                setResult(29)
                this@AddEditCurtainScheduleActivity.stopLoadingAnimation()
                finish()
            }

            override fun onCurtainTaskRemoved(task: Timer) {
                setResult(30)
                this@AddEditCurtainScheduleActivity.stopLoadingAnimation()
                finish()
            }

            // On error the screen stays open with the form intact and the overlay is removed, so
            // the user can try again.
            override fun onError(error: String, msg: String) {
                showCloudError(this@AddEditCurtainScheduleActivity, CloudError.UNKNOWN.errorCode)
                this@AddEditCurtainScheduleActivity.stopLoadingAnimation()
            }
        }

        findViewById<LinearLayout>(R.id.add_button).setOnClickListener {
            startLoadingAnimation()
            // readView must run before the request so that the Timer holds the current form values
            // and not the values loaded at start.
            readView()

            curtain?.addTimerTask(timer)
        }

        findViewById<LinearLayout>(R.id.save_button).setOnClickListener {
            startLoadingAnimation()
            readView()

            curtain?.updateTimerTask(timer)
        }

        findViewById<LinearLayout>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener {
            startLoadingAnimation()

            // No readView here: the Timer is removed as it was loaded, and form edits are ignored.
            curtain?.removeTimerTask(timer)
        }

        initView()
    }


    fun initDefaultTimer() {
        // The default action is close. The action toggle later swaps the words open and close
        // inside this JSON string.
        timer.value = """{"1": "close"}"""
        timer.time = "00:00"
        // Seven zeros means no repeat day is selected; initView reads this value as repeat off.
        timer.loops = "0000000"
        timer.isAppPush = true
        timer.status = 1
    }

    fun readView() {
        timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked

        // Status is set to 1 on every add or save, whatever status the loaded Timer had.
        timer.status = 1
        if (findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked) {
            // Builds one character per entry of days in list order. For example, only day_7 and
            // day_1 checked gives "1100000".
            var loop = ""
            for (day in days) {
                loop += if (day.isChecked) "1" else "0"
            }
            timer.loops = loop
        } else {
            // When repeat is off, any checked days are ignored and every day is stored as zero.
            timer.loops = "0000000"
        }
        timer.remark = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        // Takes the time shown on screen, which askUserTime's dialog is the only code here to
        // change.
        timer.time = findViewById<TextView>(R.id.time_schedule_value).text.toString()
    }

    fun initView() {
        // The same listener goes on all seven day boxes, so week_switcher shows on only when every
        // day is checked.
        val listener =
            CompoundButton.OnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                findViewById<SwitchCompat>(R.id.week_switcher).isChecked =
                    days.all { it.isChecked }
            }

        findViewById<AppCompatCheckBox>(R.id.day_1).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_2).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_3).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_4).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_5).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_6).setOnCheckedChangeListener(listener)
        findViewById<AppCompatCheckBox>(R.id.day_7).setOnCheckedChangeListener(listener)

        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            findViewById<LinearLayout>(R.id.week_block).visibility =
                if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<AppCompatEditText>(R.id.name_text).setText(timer.remark)
        findViewById<TextView>(R.id.time_schedule_value).setText(if (timer.time.isEmpty()) "00:00" else timer.time)
        findViewById<TextView>(R.id.action_schedule_value).setText(
            if (timer.value.isEmpty()) {
                resources.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
            } else {
                if (timer.value.contains("open")) {
                    resources.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
                } else {
                    resources.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
                }
            }
        )

        findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked = timer.isAppPush
        findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked = timer.loops != "0000000"
        findViewById<SwitchCompat>(R.id.week_switcher).isChecked = timer.loops == "1111111"

        // Needs loops to have at least seven characters; initDefaultTimer and readView always
        // write exactly seven. The day listeners are already attached, so these assignments also
        // update week_switcher.
        findViewById<AppCompatCheckBox>(R.id.day_1).isChecked = timer.loops[1] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_2).isChecked = timer.loops[2] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_3).isChecked = timer.loops[3] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_4).isChecked = timer.loops[4] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_5).isChecked = timer.loops[5] == '1'
        findViewById<AppCompatCheckBox>(R.id.day_6).isChecked = timer.loops[6] == '1'
        // Character 0 goes to day_7, which matches the order of the days list.
        findViewById<AppCompatCheckBox>(R.id.day_7).isChecked = timer.loops[0] == '1'

        // Push notification
        findViewById<ConstraintLayout>(R.id.push_notification_block).setOnClickListener { view: View ->
            findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked =
                !findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked

            // Keeps timer.isAppPush in step right away, although readView sets it again from the
            // switch before add or save.
            timer.isAppPush = findViewById<SwitchCompat>(R.id.push_notification_switcher).isChecked
        }

        // Repeat schedule
        findViewById<ConstraintLayout>(R.id.repeat_schedule_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked =
                !findViewById<SwitchCompat>(R.id.repeat_schedule_switcher).isChecked

            // Each day is set to the week switch's current value. For example, if week_switcher is
            // off, tapping this block clears all days.
            days.forEach {
                it.isChecked = findViewById<SwitchCompat>(R.id.week_switcher).isChecked
            }
        }

        findViewById<RelativeLayout>(R.id.week_switcher_block).setOnClickListener {
            // The week switch is not flipped here directly. Setting every day fires the day
            // listener, which then sets week_switcher from the result.
            val isChecked = !findViewById<SwitchCompat>(R.id.week_switcher).isChecked

            days.forEach {
                it.isChecked = isChecked
            }
        }

        // Action schedule
        findViewById<ConstraintLayout>(R.id.action_schedule_block).setOnClickListener { view: View ->
            if (timer.value.contains("open")) {
                // Edits the JSON text in place, so the key is kept and only the action word
                // changes.
                timer.value = timer.value.replace("open", "close")

                findViewById<TextView>(R.id.action_schedule_value).setText(
                    resources.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
                )
            } else {
                timer.value = timer.value.replace("close", "open")

                findViewById<TextView>(R.id.action_schedule_value).setText(
                    resources.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
                )
            }
        }

        // Time schedule
        findViewById<ConstraintLayout>(R.id.time_schedule_block).setOnClickListener { view: View ->
            askUserTime()
        }
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * Both loading methods go through runOnUiThread, so the device callbacks can call them even
     * when they are not on the main thread.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this@AddEditCurtainScheduleActivity)

            // The check on GONE stops a second tap from starting the fade and the image animation
            // again while a request is already running.
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                // Swallows clicks so views below stay inactive while loading
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {

                }

                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                // The overlay fades in over 5000 ms, but it blocks touches from the moment it
                // becomes visible.
                findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f)
                    .setDuration(5000).setListener(null)

                // Calls the helper that takes an ImageView, not this method, because the argument
                // types differ.
                startLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
            }
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            // The overlay is hidden at once, with no fade-out, so the form can be used again
            // straight away.
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE

            stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing the dialog fires its dismiss listener, which clears currentDialog.
        currentDialog?.dismiss()
    }

    /**
     * Opens a time entry dialog that starts with the time shown on screen. Confirming writes the
     * text back to that field only; the Timer gets the new time when readView runs.
     */
    fun askUserTime() {
        currentDialog = Dialog(this@AddEditCurtainScheduleActivity)

        val dialogView: View = layoutInflater.inflate(R.layout.relay_schedule_set_time_dialog, null)
        val timeText = dialogView.findViewById<AppCompatEditText>(R.id.time_text)
        timeText.setText(findViewById<TextView>(R.id.time_schedule_value).text)
        // TimeTextWatcher works on the entered text as the user types.
        timeText.addTextChangedListener(TimeTextWatcher(timeText))

        currentDialog?.setOnDismissListener { currentDialog = null }

        // Any exception while copying the time or closing the dialog is logged, and the dialog may
        // then stay open.
        dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            try {
                findViewById<TextView>(R.id.time_schedule_value).setText(timeText.text)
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
        // Copies the window's current attributes and applies them unchanged before setDialogWidth
        // sets the width.
        params.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.setAttributes(params)

        // The non-null assertion is valid because currentDialog was assigned earlier in this
        // method and is not cleared before this point.
        setDialogWidth(this@AddEditCurtainScheduleActivity, currentDialog!!, 320f)

        currentDialog?.show()
    }
}
