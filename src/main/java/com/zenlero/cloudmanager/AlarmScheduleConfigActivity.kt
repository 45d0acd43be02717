/*
 * Edits one alarm schedule preset for a camera, then adds, updates or deletes it through the cloud
 * API. The preset comes from the launching intent in edit mode, or is created empty. Seven day
 * checkboxes, a master switch and a time-range dialog all write into the shared `schedulePreset`
 * and then call `checkIfAddSaveEnabled`. The network calls run on a background thread through
 * `doAsync`. Their responses come back to the UI thread through `handleResult`, which either
 * finishes the activity with result code 1 or shows an error dialog that finishes it when
 * dismissed.
 */
package com.zenlero.cloudmanager

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.intToTimeMinutes
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeMinutesToInt
import com.zenlero.cloudmanager.utils.TimeTextWatcher

import org.jetbrains.anko.doAsync

import retrofit2.Response

class AlarmScheduleConfigActivity : SwipeRightActivity() {
    private val TAG = AlarmScheduleConfigActivity::class.qualifiedName
    /**
     * The preset being edited. `shift_start` and `shift_end` are held in seconds and shown as
     * minutes, and `days` holds the 1-based positions of the checked day boxes. `onCreate`
     * replaces a null value with a new preset, so later `?.` chains act on a real object.
     */
    var schedulePreset: SchedulePreset? = null
    /**
     * Chooses which buttons are shown and whether the final API call is add or update.
     */
    var addMode = true
    var cameraID:Long = 0
    /**
     * The open time-range dialog, or null; its dismiss listener resets it to null.
     */
    var currentDialog: Dialog? = null

    /**
     * The boxes `day_1` to `day_7` in order, so box index i stands for day value i + 1. The field
     * must be assigned before `initView` or any click listener reads it.
     */
    lateinit var dayViews: Array<AppCompatCheckBox>

    /**
     * After one day box is toggled, this turns the master switch on only when all seven are
     * checked. It then rebuilds `days` from scratch; with boxes 1 and 3 checked, `days` becomes
     * [1, 3].
     */
    val onClickedListener = View.OnClickListener {
        findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked = !dayViews.map {
            it.isChecked
        }.contains(false)

        val actualDays = ArrayList<Int>()
        dayViews.forEachIndexed { index, day ->
            if (day.isChecked) {
                actualDays.add(index + 1)
            }
        }

        schedulePreset?.days = actualDays
        checkIfAddSaveEnabled()
    }

    /**
     * The setter recolors both labels and enables both the add and save buttons together,
     * whichever of them is visible.
     */
    var addSaveEnabled: Boolean = true
        set(value) {
            field = value

            val color = if (value) {
                ContextCompat.getColor(this, R.color.general_text_color_2)
            }
            else {
                ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
            }

            findViewById<TextView>(R.id.save_text).setTextColor(color)
            findViewById<TextView>(R.id.add_text).setTextColor(color)
            findViewById<LinearLayout>(R.id.save_button).isEnabled = addSaveEnabled
            findViewById<LinearLayout>(R.id.add_button).isEnabled = addSaveEnabled
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_schedule_config)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Missing extras fall back to add mode and camera id 0, and a preset is read only in edit
        // mode.
        intent?.apply {
            addMode = getBooleanExtra("add_mode_intent_name", true)
            cameraID = getLongExtra("cloud_camera_id_intent_name", 0)

            if (!addMode) {
                val preset = getSerializableExtra("schedule_preset_intent_name")
                schedulePreset = if (preset != null) (preset as SchedulePreset) else null
            }
        }

        if (schedulePreset == null) {
            schedulePreset = SchedulePreset()
        }
        // The camera id from the intent always overwrites the id carried by an edited preset.
        schedulePreset?.camera_id = cameraID

        if (addMode) {
            findViewById<LinearLayout>(R.id.add_button).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
            findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
        }
        else {
            findViewById<LinearLayout>(R.id.add_button).visibility = View.GONE
            findViewById<LinearLayout>(R.id.save_button).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.remove_btn).visibility = View.VISIBLE
        }

        // Cancel is hidden, though its listener below is still set.
        findViewById<LinearLayout>(R.id.cancel_button).visibility = View.GONE

        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener { remove() }
        findViewById<LinearLayout>(R.id.save_button).setOnClickListener { save() }
        findViewById<LinearLayout>(R.id.add_button).setOnClickListener { add() }
        findViewById<LinearLayout>(R.id.cancel_button).setOnClickListener { finish() }

        // Tapping the block flips the switch and copies its state into all seven boxes, so `days`
        // becomes [1, 2, 3, 4, 5, 6, 7] or empty.
        findViewById<RelativeLayout>(R.id.alarms_switcher_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked = !findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked

            dayViews.forEach {
                it.isChecked = findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked
            }

            val actualDays = ArrayList<Int>()
            dayViews.forEachIndexed { index, day ->
                if (day.isChecked) {
                    actualDays.add(index + 1)
                }
            }

            schedulePreset?.days = actualDays
            checkIfAddSaveEnabled()
        }

        findViewById<LinearLayout>(R.id.time_block).setOnClickListener {
            askUserTimeRange()
        }

        dayViews = arrayOf(
            findViewById(R.id.day_1),
            findViewById(R.id.day_2),
            findViewById(R.id.day_3),
            findViewById(R.id.day_4),
            findViewById(R.id.day_5),
            findViewById(R.id.day_6),
            findViewById(R.id.day_7)
        )

        // Every day box shares the one listener, which reads all boxes rather than the clicked
        // one.
        findViewById<AppCompatCheckBox>(R.id.day_1).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_2).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_3).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_4).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_5).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_6).setOnClickListener(onClickedListener)
        findViewById<AppCompatCheckBox>(R.id.day_7).setOnClickListener(onClickedListener)

        initView()
    }

    /**
     * Up navigation returns result code 1 and finishes; other menu items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when(item.itemId) {
            android.R.id.home -> {
                setResult(1)
                finish()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }

        return result
    }

    /**
     * A right swipe leaves the screen the same way as Up navigation.
     */
    override fun onSwipedRight() {
        setResult(1)
        finish()
    }

    /**
     * Fills the screen from the preset. Seconds are turned into whole minutes for display, so a
     * `shift_start` of 30600 gives 510 minutes. A box is checked only if `days` contains its
     * 1-based position, so a null `days` leaves every box unchecked. The switch is on only when
     * all seven boxes are checked.
     */
    fun initView() {
        schedulePreset?.apply {
            findViewById<TextView>(R.id.from_time).text = intToTimeMinutes((shift_start / 60).toInt())
            findViewById<TextView>(R.id.to_time).text = intToTimeMinutes((shift_end / 60).toInt())
            dayViews.forEachIndexed { index, day ->
                Log.e(TAG, "$days ${index + 1} ${days?.contains(index + 1)}")
                day.isChecked = days?.contains(index + 1) == true
            }

            checkIfAddSaveEnabled()
            findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked = !dayViews.map {
                it.isChecked
            }.contains(false)
        }
    }

    /**
     * Deletes on a background thread. If the preset is null, an empty preset is sent. Any
     * exception thrown in the block goes to `onAsyncError`.
     */
    fun remove() {
        doAsync({ e -> onAsyncError(e) }) {
            val result = CloudApiManager.getInstance(this@AlarmScheduleConfigActivity).zenleroAPI.deleteAlarmSchedulerPreset(schedulePreset ?: SchedulePreset()).execute()
            handleResult(result)
        }
    }

    fun save() {
        doAsync({ e -> onAsyncError(e) }) {
            val api = CloudApiManager.getInstance(this@AlarmScheduleConfigActivity)

            // A range crossing midnight is split: the part after midnight is added as its own preset
            if ((schedulePreset?.shift_start ?: 0) > (schedulePreset?.shift_end ?: 0)) {
                // The added part covers midnight to the original end. For 22:00–06:00
                // (79200–21600), this sends 0–21600 on the same days. If it fails, the error is
                // shown and the original is not updated. An end at midnight needs no added part.
                if ((schedulePreset?.shift_end ?: 0) > 0) {
                    val extra = api.zenleroAPI.addAlarmSchedulerPreset(SchedulePreset().apply {
                        camera_id = schedulePreset?.camera_id ?: 0
                        days = schedulePreset?.days ?: ArrayList()
                        shift_end = schedulePreset?.shift_end ?: 0
                        shift_start = 0
                    }).execute()
                    if (!isSuccess(extra)) {
                        handleResult(extra)
                        return@doAsync
                    }
                }
                // The original preset is cut to end at 86399 seconds (24 × 3600 − 1), the last
                // second of its day. The preset is changed in memory before the update call is
                // made.
                schedulePreset?.shift_end = 86399
            }

            val result = api.zenleroAPI.updateAlarmSchedulerPreset(schedulePreset ?: SchedulePreset()).execute()
            handleResult(result)
        }
    }

    /**
     * Follows the same split as `save`, but the final call adds a new preset instead of updating
     * one.
     */
    fun add() {
        doAsync({ e -> onAsyncError(e) }) {
            val api = CloudApiManager.getInstance(this@AlarmScheduleConfigActivity)

            // A range crossing midnight is split: the part after midnight is added as its own preset
            if ((schedulePreset?.shift_start ?: 0) > (schedulePreset?.shift_end ?: 0)) {
                // An end of 0 means the range stops exactly at midnight, so no second preset is
                // added. If adding the second part fails, the method returns before the main
                // preset is sent.
                if ((schedulePreset?.shift_end ?: 0) > 0) {
                    val extra = api.zenleroAPI.addAlarmSchedulerPreset(SchedulePreset().apply {
                        camera_id = schedulePreset?.camera_id ?: 0
                        days = schedulePreset?.days ?: ArrayList()
                        shift_end = schedulePreset?.shift_end ?: 0
                        shift_start = 0
                    }).execute()
                    if (!isSuccess(extra)) {
                        handleResult(extra)
                        return@doAsync
                    }
                }
                schedulePreset?.shift_end = 86399
            }

            val result = api.zenleroAPI.addAlarmSchedulerPreset(schedulePreset ?: SchedulePreset()).execute()
            handleResult(result)
        }
    }

    /**
     * Called from the background thread, so all UI work is posted to the UI thread. An HTTP
     * failure or an empty body shows the generic error -1. A body whose `error_code` maps to
     * SUCCESS returns result code 1 and finishes; any other code is shown to the user. Every error
     * dialog finishes the activity when it is dismissed.
     */
    private fun handleResult(result: Response<out ErrorResponse?>) {
        runOnUiThread {
            when {
                !result.isSuccessful -> {
                    setOnDismissListener(showCloudError(this@AlarmScheduleConfigActivity, -1))
                }
                result.body() == null -> {
                    setOnDismissListener(showCloudError(this@AlarmScheduleConfigActivity, -1))
                }
                else -> {
                    val errorResponse = result.body()!!
                    when (CloudError.getByValue(errorResponse.error_code)) {

                        CloudError.SUCCESS -> {
                            setResult(1)
                            finish()
                        }
                        else -> {
                            setOnDismissListener(showCloudError(this@AlarmScheduleConfigActivity, errorResponse.error_code))
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the same three checks as `handleResult` but touches no UI. It decides whether to go on
     * after the added part of a midnight-crossing range.
     */
    private fun isSuccess(result: Response<out ErrorResponse?>): Boolean {
        val body = result.body()
        return result.isSuccessful && body != null && CloudError.getByValue(body.error_code) == CloudError.SUCCESS
    }

    /**
     * Failures thrown inside `doAsync`, for example from `execute()`, are logged and shown as the
     * generic error -1. The activity then closes when that dialog is dismissed.
     */
    private fun onAsyncError(e: Throwable) {
        Log.e(TAG, e.toString())
        runOnUiThread {
            setOnDismissListener(showCloudError(this@AlarmScheduleConfigActivity, -1))
        }
    }

    /**
     * Builds a new dialog on each call, prefilled with the current times in minutes. Each field
     * gets its own `TimeTextWatcher`.
     */
    fun askUserTimeRange() {
        currentDialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.schedule_set_time_dialog, null)

        val fromTextView = view.findViewById<AppCompatEditText>(R.id.time_text_from)
        val toTextView = view.findViewById<AppCompatEditText>(R.id.time_text_to)

        fromTextView.addTextChangedListener(TimeTextWatcher(fromTextView))
        toTextView.addTextChangedListener(TimeTextWatcher(toTextView))

        schedulePreset?.apply {
            fromTextView.setText(intToTimeMinutes((shift_start / 60).toInt()))
            toTextView.setText(intToTimeMinutes((shift_end / 60).toInt()))
        }

        currentDialog?.setOnDismissListener {
            currentDialog = null
        }

        view.findViewById<View>(R.id.positive_btn).setOnClickListener {
            try {
                // Minutes from the dialog are stored as seconds, for example 510 × 60 = 30600. If
                // parsing throws, the exception is only logged and the dialog stays open with the
                // preset not updated.
                val start = timeMinutesToInt(fromTextView.text.toString()).toLong() * 60
                val end = timeMinutesToInt(toTextView.text.toString()).toLong() * 60
                schedulePreset?.shift_start = start
                schedulePreset?.shift_end = end
                findViewById<TextView>(R.id.from_time).text = fromTextView.text
                findViewById<TextView>(R.id.to_time).text = toTextView.text

                // When the new start equals the new end, the add and save buttons are disabled.
                checkIfAddSaveEnabled()

                currentDialog?.dismiss()
            }
            catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }

        currentDialog?.setContentView(view)

        // The dialog window's attributes are copied and assigned back before `setDialogWidth` sets
        // the width to 320.
        val lWindowParams = WindowManager.LayoutParams()
        lWindowParams.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = lWindowParams

        setDialogWidth(this, currentDialog as Dialog, 320f)
        currentDialog?.show()
    }

    /**
     * Any open time dialog is dismissed, which resets `currentDialog` through its listener. Times
     * typed but not confirmed are lost.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        currentDialog?.dismiss()
    }

    /**
     * The buttons are enabled only when at least one day box is checked and start differs from
     * end. Both 0–0 and an empty set of days disable them, while 79200–21600 with one day checked
     * enables them.
     */
    fun checkIfAddSaveEnabled() {
        var enabled = dayViews.indexOfFirst { it.isChecked }
        if ((schedulePreset?.shift_start ?: 0) == (schedulePreset?.shift_end ?: 0)) {
            enabled = -1
        }

        addSaveEnabled = enabled != -1
    }

    /**
     * The superclass is not called. Back sets result code 1 and finishes, the same as Up
     * navigation.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        setResult(1)
        finish()
    }

    /**
     * Makes the given dialog finish this activity once it is dismissed. All error paths use this.
     */
    fun setOnDismissListener(dialog: Dialog) {
        dialog.setOnDismissListener {
            finish()
        }
    }
}
