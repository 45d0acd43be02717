/*
 * Edits the weekly recording schedule of one cloud camera, with one time range for each weekday.
 * Each day is shown twice: as a small circle in a row of seven day blocks, and as a page of a
 * larger circle picker in a ViewPager2, both in Monday-first order. update fetches the server's
 * presets and draws each listed day, where server day d is local index d - 1. Every edit, whether
 * made by dragging, by the time dialog or by the copy dialog, goes through setTime: getPresetID
 * finds or frees a preset that holds only that day, then setTime updates or adds that preset and
 * redraws on success. The server works in seconds from midnight, the views in minutes, and the
 * pager pages take starts shifted back 360 minutes.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.AddRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.schedulefragments.CircleTimeFragment
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.intToTimeMinutes
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeMinutesToInt
import com.zenlero.cloudmanager.views.SmallTimeCircle
import com.zenlero.cloudmanager.views.TimeRangeCircledMenu
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the seven day rows, the camera id read from the launching intent and the dialog now on
 * screen. The pager adapter keeps the seven picker fragments in the same order as days, so one
 * index names the same day in both.
 */
class CloudRecordingScheduleSettingsActivity : SwipeRightActivity() {

    /**
     * Log tag used when a dialog's OK handler throws.
     */
    private val TAG = CloudRecordingScheduleSettingsActivity::class.qualifiedName

    /**
     * One weekday row: its label, small circle and clickable block, whether it is the selected
     * day, and the id of the server preset known to hold it, where 0 means none.
     */
    data class DayCircle(
        val text : AppCompatTextView,
        val circle : SmallTimeCircle,
        val block : LinearLayout,
        var selected : Boolean = false,
        var presetId : Long = 0L
        )

    /**
     * Index 0 is Monday through 6 for Sunday, and the server's day numbers are these indexes plus
     * one.
     */
    internal val days = ArrayList<DayCircle>()

    /**
     * Camera id sent with every schedule request. It stays 0 when the intent has no such extra.
     */
    var cloudID :Long = 0L

    /**
     * Dialog now shown. Each dialog's dismiss listener sets this back to null, and only the latest
     * dialog is tracked.
     */
    var currentDialog : Dialog? = null
    private var viewPagerFragmentAdapter : ViewPagerFragmentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_recording_schedule_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        intent?.let {
            // This has to be read before update runs at the end of onCreate, because every request
            // carries this id.
            cloudID = intent.getLongExtra("cloud_camera_id_intent_name", 0L)
            if (intent.hasExtra("title_intent_name"))
                title = intent.getStringExtra("title_intent_name")
        }

        // Keeps the list at exactly the seven rows added below.
        days.clear()

        // The order of this array fixes the day indexes used by the pager, the copy dialog and the
        // server mapping.
        arrayOf(
            DayCircle(
                findViewById(R.id.monday_text),
                findViewById(R.id.monday_circle),
                findViewById(R.id.monday_block)
            ),
            DayCircle(
                findViewById(R.id.tuesday_text),
                findViewById(R.id.tuesday_circle),
                findViewById(R.id.tuesday_block)
            ),
            DayCircle(
                findViewById(R.id.wednesday_text),
                findViewById(R.id.wednesday_circle),
                findViewById(R.id.wednesday_block)
            ),
            DayCircle(
                findViewById(R.id.thursday_text),
                findViewById(R.id.thursday_circle),
                findViewById(R.id.thursday_block)
            ),
            DayCircle(
                findViewById(R.id.friday_text),
                findViewById(R.id.friday_circle),
                findViewById(R.id.friday_block)
            ),
            DayCircle(
                findViewById(R.id.saturday_text),
                findViewById(R.id.saturday_circle),
                findViewById(R.id.saturday_block)
            ),
            DayCircle(
                findViewById(R.id.sunday_text),
                findViewById(R.id.sunday_circle),
                findViewById(R.id.sunday_block)
            ),
        ).forEach {
            days.add(it)
        }

        days.forEachIndexed { i, it ->
            it.block.setOnClickListener {
                // Selecting the day first and then moving the pager means the page callback runs
                // selectDay again for the same index, which does no harm.
                selectDay(i)
                findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(i, true)
            }
            // The small circles stay empty until update draws the ranges the server holds.
            it.circle.setRange(0, 0)
        }

        findViewById<ImageView>(R.id.remove_btn).setOnClickListener {
            askUserDelete()
        }

        findViewById<ImageButton>(R.id.copy_button).setOnClickListener {
            askUserCopyDays()
        }


        // The pager has to exist before update, because setRange also writes to its fragments.
        initPagerFragment()

        update()
    }

    /**
     * Makes day i the only selected day. That day is the one timeRangeChangedHandler saves to and
     * the one deleteSelectedSchedules clears.
     */
    private fun selectDay(i: Int) {
        days.forEach {
            it.selected = false
            it.circle.setEditting(false)
            it.text.setTextColor(ContextCompat.getColor(this, R.color.radial_text_disabled_color))
        }
        days[i].also {
            it.selected = true
            it.circle.setEditting(true)
            it.text.setTextColor(ContextCompat.getColor(this, R.color.radial_text_color))
        }

        // Remove and copy are enabled only while the day has a known preset id. update refreshes
        // this state for the page on screen.
        findViewById<ImageView>(R.id.remove_btn).isEnabled = days[i].presetId != 0L
        findViewById<ImageButton>(R.id.copy_button).isEnabled = days[i].presetId != 0L
    }

    /**
     * Builds one CircleTimeFragment per weekday. All seven are wired the same way: drags save
     * through timeRangeChangedHandler, a tap opens the time dialog, and drag start and end lock
     * and unlock paging.
     */
    private fun initPagerFragment() {
        viewPagerFragmentAdapter = ViewPagerFragmentAdapter(this)


        viewPagerFragmentAdapter?.apply {

            // Monday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                // 1080 is what setRange passes to a page for a start of 0, since 0 - 360 + 1440 =
                // 1080. Each page therefore starts as an empty range at midnight.
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Tuesday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Wednesday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Thursday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Friday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Saturday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }

            // Sunday
            CircleTimeFragment().also {
                it.timeRangeChanged = { start, end, cross -> timeRangeChangedHandler(start, end, cross) }
                it.onClicked = { askUserTimeRange() }
                it.onSwipeChange = { isBegin -> onSwipeChangedHandler(isBegin) }
                it.setRange(1080, 0)
                arrayList.add(it)
            }
        }


        findViewById<ViewPager2>(R.id.viewpager).adapter = viewPagerFragmentAdapter
        // Swiping between pages keeps the selected day in step with the page shown.
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectDay(position)
            }
        })

    }

    /**
     * While a drag on the picker is under way, the pager ignores swipes so the drag does not turn
     * the page. Input comes back when isBegin is false.
     */
    fun onSwipeChangedHandler(isBegin: Boolean) {
        findViewById<ViewPager2>(R.id.viewpager)?.apply {
            isUserInputEnabled = isBegin.not()
        }
    }

    /**
     * Saves the new range only for the selected day. If no day is selected, nothing is sent.
     */
    internal fun timeRangeChangedHandler(start: Int, end: Int, cross: Boolean) {
        days.forEachIndexed { i, it ->
            if (it.selected)
                setTime(i, start, end, cross)
        }
    }

    /**
     * Saves a range given in minutes from midnight for day index i. The save waits for
     * getPresetID, and the views are redrawn only after the server reports success.
     */
    private fun setTime(i : Int, start : Int, end : Int, cross : Boolean) {
        val api = CloudApiManager.getInstance(this)

        // The preset id is looked up on the server each time rather than taken from
        // days[i].presetId.
        getPresetID(i) {
            // A 0 from getPresetID leaves the stored id unchanged. When the day was split out of a
            // shared preset, getPresetID has already reset the stored id to 0, so the branch below
            // adds a new preset.
            if (it != 0L)
                days[i].presetId = it


            // The server takes seconds from midnight, so 480 minutes (08:00) is sent as 28800. The
            // preset names one day only, i + 1.
            SchedulePreset(days[i].presetId, cloudID, start.toLong()*60, end.toLong()*60, arrayListOf(i + 1)).let { schedulePreset ->

                if (schedulePreset.preset_id > 0) {
                    api.zenleroAPI.updateRecordingSchedulerPreset(schedulePreset)
                        .enqueue(object : Callback<ErrorResponse> {
                            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                                // A response with no body is treated as error 408.
                                val errorCode = response.body()?.error_code ?: 408

                                if (errorCode == 0) {
                                    runOnUiThread {
                                        // The day is redrawn only once the server confirms, so a
                                        // failed save leaves the old drawing.
                                        setRange(i, start, end)
                                    }
                                } else {
                                    runOnUiThread {
                                        showCloudError(this@CloudRecordingScheduleSettingsActivity, errorCode)
                                    }
                                }
                            }

                            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                                runOnUiThread {
                                    showCloudError(this@CloudRecordingScheduleSettingsActivity, -1)
                                }
                            }
                        })
                } else {
                    api.zenleroAPI.addRecordingSchedulerPreset(schedulePreset)
                        .enqueue(object : Callback<AddRecordingSchedulerPresetResponse> {
                            override fun onResponse(call: Call<AddRecordingSchedulerPresetResponse>, response: Response<AddRecordingSchedulerPresetResponse>) {
                                val errorCode = response.body()?.error_code ?: 408

                                if (errorCode == 0) {
                                    runOnUiThread {
                                        setRange(i, start, end)
                                        // Reloads the schedule so the id the server gave the new
                                        // preset is stored in days and later saves update it
                                        // instead of adding again.
                                        update()
                                    }
                                } else {
                                    runOnUiThread {
                                        showCloudError(this@CloudRecordingScheduleSettingsActivity, errorCode)
                                    }
                                }
                            }

                            override fun onFailure(call: Call<AddRecordingSchedulerPresetResponse>, t: Throwable) {
                                runOnUiThread {
                                    showCloudError(this@CloudRecordingScheduleSettingsActivity, -1)
                                }
                            }
                        })
                }
            }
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The schedule is reloaded only for result code 1.
        if (resultCode == 1) {
            update()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fetches all presets for the camera and applies them to days and to the pager pages.
     */
    fun update() {
        val api = CloudApiManager.getInstance(this)

        api.zenleroAPI.apply {
            getRecordingSchedulerPreset(CameraIdRequest(cloudID)).enqueue(object :
                Callback<GetRecordingSchedulerPresetResponse> {
                override fun onResponse(
                    call: Call<GetRecordingSchedulerPresetResponse>,
                    response: Response<GetRecordingSchedulerPresetResponse>
                ) {
                    val resp = response.body()
                    val errorCode = resp?.error_code ?: 408

                    if (errorCode == 0) {
                        runOnUiThread {
                            // A day not listed in any preset keeps its previous id and drawing.
                            resp?.recording_schedule?.forEach {
                                it.days?.forEach {day ->
                                    var iday = day - 1
                                    days[iday].presetId = it.preset_id
                                    // Only the day on screen updates the buttons here. Other days
                                    // set them when selectDay runs for them.
                                    if (findViewById<ViewPager2>(R.id.viewpager).currentItem == iday) {
                                        findViewById<ImageView>(R.id.remove_btn).isEnabled = days[iday].presetId != 0L
                                        findViewById<ImageButton>(R.id.copy_button).isEnabled = days[iday].presetId != 0L
                                    }

                                    // Converts seconds back to minutes, for example 28800 / 60 =
                                    // 480.
                                    setRange(
                                        iday,
                                        (it.shift_start/60L).toInt(),
                                        (it.shift_end/60L).toInt()
                                    )
                                }
                            }


                        }
                    }  else {
                        runOnUiThread {
                            showCloudError(this@CloudRecordingScheduleSettingsActivity, errorCode)
                        }
                    }
                }

                override fun onFailure(call: Call<GetRecordingSchedulerPresetResponse>, t: Throwable) {

                    runOnUiThread {
                        showCloudError(this@CloudRecordingScheduleSettingsActivity, -1)
                    }

                }

            })
        }
    }

    /**
     * Draws a range given as start and end minutes on both views. The small circle takes the start
     * and a length. The pager page takes a start shifted back 360 minutes and the same length.
     */
    internal fun setRange(dayId: Int, start : Int, end : Int) {
        if (start <= end) {
            // A same-day range, for example start 480 and end 1020, has length 540. Equal start
            // and end give length 0.
            days[dayId].circle.setRange(start, end - start)
            // For example, start 120 gives -240, which wraps to 1200, and start 600 gives 240.
            var iend = start - 360
            if (iend < 0)
                iend += (60 * 24)
            viewPagerFragmentAdapter?.setRange( dayId, iend, end - start)
        } else {
            // A range past midnight, for example start 1320 and end 120, has length 120 + (1440 -
            // 1320) = 240 minutes.
            days[dayId].circle.setRange(start, (end + (60 * 24 - start)))
            var iend = start - 360
            if (iend < 0)
                iend += (60 * 24)
            viewPagerFragmentAdapter?.setRange( dayId, iend, (end + (60 * 24 - start)))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The dialog's dismiss listener then sets currentDialog back to null.
        currentDialog?.dismiss()
    }

    /**
     * Confirmation dialog. Only the positive button goes on to deleteSelectedSchedules, and both
     * buttons close the dialog first.
     */
    private fun askUserDelete() {
        Dialog(this).apply {
            val d = this@apply
            val view = this@CloudRecordingScheduleSettingsActivity.layoutInflater.inflate(R.layout.yes_no_dialog, null)
            view.findViewById<TextView>(R.id.message).setText(R.string.devices_settings_subscriptions_cloud_recording_clear_recording_schedule_request)
            view.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_confirmation)

            view.findViewById<View>(R.id.positive_btn).setOnClickListener {
                d.dismiss()
                deleteSelectedSchedules()
            }

            view.findViewById<View>(R.id.negative_btn).setOnClickListener {
                d.dismiss()
            }

            setContentView(view)
            val context = this@CloudRecordingScheduleSettingsActivity
            setOnDismissListener {
                this@CloudRecordingScheduleSettingsActivity.currentDialog = null
            }
            setDialogWidth(context, this)
            show()
            currentDialog = this
        }
    }

    /**
     * Clears the selected day's schedule. A preset held by this day alone is deleted on the
     * server, and the views are emptied only once that succeeds.
     */
    private fun deleteSelectedSchedules() {
        CloudApiManager.getInstance(this).let { api ->
            days.forEachIndexed { i, day ->
                // getPresetID takes the day out of a preset shared with other days and then
                // answers 0: only a preset of this day alone is deleted.
                if (day.selected) getPresetID(i) { presetId ->
                    if (presetId == 0L) runOnUiThread {
                        // No preset holds this day alone any more, so only the local state is
                        // cleared.
                        day.circle.setRange(0, 0)
                        day.presetId = 0L
                        // clearCurrent empties the pager's page on screen, not one looked up by
                        // index i.
                        viewPagerFragmentAdapter?.clearCurrent()
                    } else
                    api.zenleroAPI.deleteRecordingSchedulerPreset(SchedulePreset(presetId)).enqueue(object :Callback<ErrorResponse> {
                        override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                            val resp = response.body()
                            val errorCode = resp?.error_code ?: 408

                            if (errorCode == 0) {
                                runOnUiThread {
                                    // Cleared only after the server confirms, so a failed delete
                                    // leaves the day drawn.
                                    day.circle.setRange(0, 0)
                                    day.presetId = 0L
                                    viewPagerFragmentAdapter?.clearCurrent()
                                }
                            } else {
                                runOnUiThread {
                                    showCloudError(this@CloudRecordingScheduleSettingsActivity, errorCode)
                                }
                            }
                        }

                        override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                            runOnUiThread {
                                showCloudError(this@CloudRecordingScheduleSettingsActivity, -1)
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Serves the seven prebuilt picker fragments and helpers that address them either by day index
     * or by the page now on screen.
     */
    inner class ViewPagerFragmentAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

        var arrayList = ArrayList<CircleTimeFragment>()

        override fun getItemCount(): Int = arrayList.size

        /**
         * Returns the instance built in initPagerFragment for that position, with its callbacks
         * already set.
         */
        override fun createFragment(position: Int): CircleTimeFragment {
            return arrayList[position]
        }

        /**
         * Writes to the page on screen, used by the time dialog before the save completes.
         */
        fun setCurrentRange(start: Int, range: Int) {
            arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].setRange(start, range)
        }

        fun setRange(dayId: Int, start: Int, range: Int) {
            arrayList[dayId].setRange(start, range)
        }

        /**
         * Picker of the page on screen. The copy dialog reads its time and its midnight-crossing
         * flag.
         */
        val currentTimePicker : TimeRangeCircledMenu?
            get() = arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].getTimePicker()

        fun clearCurrent() {
            arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].clear()
        }
    }

    /**
     * Dialog for typing the selected day's start and end times. On OK, the page on screen is
     * redrawn at once and the save goes through timeRangeChangedHandler.
     */
    fun askUserTimeRange() {

        currentDialog = Dialog(this)

        val view = layoutInflater.inflate(R.layout.schedule_set_time_dialog, null)

        val editTextTimeFrom = view.findViewById<AppCompatEditText>(R.id.time_text_from)
        val editTextTimeTo = view.findViewById<AppCompatEditText>(R.id.time_text_to)

        editTextTimeFrom.addTextChangedListener(TimeTextWatcher(editTextTimeFrom))
        editTextTimeTo.addTextChangedListener(TimeTextWatcher(editTextTimeTo))

        // Prefills both fields from the current page's time, formatted by intToTimeMinutes.
        viewPagerFragmentAdapter?.arrayList?.get(findViewById<ViewPager2>(R.id.viewpager).currentItem)?.getCurrentTime()?.also {
            editTextTimeFrom.setText(intToTimeMinutes(it.component1()))
            editTextTimeTo.setText(intToTimeMinutes(it.component2()))
        }

        val fragment = this
        currentDialog?.also {
            it.setOnDismissListener {
                fragment.currentDialog = null
            }
        }

        view.findViewById<View>(R.id.positive_btn).setOnClickListener {
            try {
                val start = timeMinutesToInt(editTextTimeFrom.text.toString())
                val end = timeMinutesToInt(editTextTimeTo.text.toString())
                // The parsed values are used as minutes from midnight. The length wraps around
                // midnight, so 22:00 to 06:00 (1320 to 360) gives -960 + 1440 = 480.
                var range = end - start
                // Same 360-minute shift as setRange: 1320 - 360 = 960.
                var pstart = start - 360
                if (pstart < 0)
                    pstart += (60 * 24)
                if (range < 0)
                    range += (60 * 24)

                viewPagerFragmentAdapter?.setCurrentRange(pstart, range)
                // cross is true when the range passes midnight.
                fragment.timeRangeChangedHandler(start, end, start > end)

                currentDialog?.dismiss()
            } catch (e: Exception) {
                // A parse error is only logged, and the dialog stays open so the times can be
                // corrected.
                Log.e(TAG, e.toString())
            }

        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }


        currentDialog?.setContentView(view)
        val lp = WindowManager.LayoutParams()
        // Reads the window's current attributes into a new LayoutParams and sets them back.
        lp.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = lp

        setDialogWidth(context = this, currentDialog!!, 320f)

        currentDialog?.show()
    }

    /**
     * Dialog that copies the range on screen to the ticked days. Each ticked day is saved
     * separately through setTime.
     */
    fun askUserCopyDays() {

        currentDialog = Dialog(this)

        val view = layoutInflater.inflate(R.layout.copy_schedule_to_days_dialog, null)

        // Checkbox k maps to day index k, with 0 for Monday.
        val checkBoxes = arrayOf(
            view.findViewById<AppCompatCheckBox>(R.id.day_1),
            view.findViewById<AppCompatCheckBox>(R.id.day_2),
            view.findViewById<AppCompatCheckBox>(R.id.day_3),
            view.findViewById<AppCompatCheckBox>(R.id.day_4),
            view.findViewById<AppCompatCheckBox>(R.id.day_5),
            view.findViewById<AppCompatCheckBox>(R.id.day_6),
            view.findViewById<AppCompatCheckBox>(R.id.day_7)
        )

        val weekSwitcherBlock = view.findViewById<RelativeLayout>(R.id.week_switcher_block)
        val weekSwitcher = view.findViewById<SwitchCompat>(R.id.week_switcher)

        checkBoxes.forEach {
            it.setOnCheckedChangeListener { compoundButton, b ->
                weekSwitcher.isChecked = checkBoxes.all { (it.isChecked) }
            }
        }

        // Tapping the row flips the switch and sets every box to match. Each box change reruns the
        // listener above, and after the last box the switch agrees with the boxes again.
        weekSwitcherBlock.setOnClickListener {
            val checked = !weekSwitcher.isChecked
            weekSwitcher.isChecked = checked
            checkBoxes.forEach {
                it.isChecked = checked
            }
        }



        val fragment = this
        currentDialog?.also {
            it.setOnDismissListener {
                fragment.currentDialog = null
            }
        }

        view.findViewById<View>(R.id.positive_btn).setOnClickListener {
            try {
                val daysToSet = ArrayList<Int>()
                checkBoxes.forEachIndexed { index, it ->
                    if (it.isChecked)
                        // Indexes are kept 0-based here because setTime adds one for the server.
                        daysToSet.add(index)
                }

                viewPagerFragmentAdapter?.let { vpfa ->
                    val time = vpfa.currentTimePicker?.let {
                        // Start and end of the picker on screen, paired with whether that range
                        // crosses midnight.
                        it.currentTime to it.isCrossesZero
                    }

                    time?.first?.also { t ->
                        daysToSet.forEach {
                            // Each day runs its own lookup and save, so the requests finish
                            // independently and one failure does not stop the others.
                            setTime(it, t.component1(), t.component2(), time.second)
                        }
                    }
                }

                // The dialog closes once the requests are sent, before any of them answers.
                currentDialog?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }


        currentDialog?.setContentView(view)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = lp

        setDialogWidth(context = this, currentDialog!!, 320f)

        currentDialog?.show()
    }

    /**
     * The handler is called only when the request succeeds. It receives the first preset listing
     * day i + 1 alone, or 0 if none does. On an error the handler is not called, so nothing is saved.
     */
    fun getPresetID(i: Int, handler: (presetId: Long) -> Unit) {
        // Fetches the whole schedule every time, so the decision rests on the server's current
        // presets and not on the stored ids.
        CloudApiManager.getInstance(this).zenleroAPI.getRecordingSchedulerPreset(CameraIdRequest(cloudID)).enqueue(object :
            Callback<GetRecordingSchedulerPresetResponse> {
            override fun onResponse(
                call: Call<GetRecordingSchedulerPresetResponse>,
                response: Response<GetRecordingSchedulerPresetResponse>
            ) {
                val resp = response.body()
                val errorCode = resp?.error_code ?: 408

                if (errorCode == 0) {
                    // Days in the schedule are 1-based
                    val preset = resp?.recording_schedule?.firstOrNull { preset ->
                        preset.days?.contains(i + 1) == true
                    }
                    // For example, for i = 0 and a preset with days [1, 3], otherDays is [3], so
                    // the preset is kept for day 3. If no preset lists the day, otherDays is empty
                    // and the handler gets 0.
                    val otherDays = preset?.days?.filter { it != i + 1 }.orEmpty()
                    if (otherDays.isEmpty()) {
                        // The preset holds only this day, or no preset holds it, so its id or 0
                        // goes straight to the handler.
                        handler(preset?.preset_id ?: 0L)
                        return
                    }
                    // A preset shared with other days keeps them and its times: this day is taken
                    // out of it, and the handler gets 0, as for a day with no preset.
                    CloudApiManager.getInstance(this@CloudRecordingScheduleSettingsActivity).zenleroAPI.updateRecordingSchedulerPreset(preset!!.copy(days = ArrayList(otherDays))).enqueue(object : Callback<ErrorResponse> {
                        override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                            val code = response.body()?.error_code ?: 408
                            if (code == 0) {
                                // The stored id is reset before the handler runs, so setTime sees
                                // no id and adds a new preset for this day alone.
                                days[i].presetId = 0L
                                handler(0L)
                            } else {
                                // If the split fails, the handler is not called, so the day keeps
                                // its shared preset and nothing new is saved.
                                runOnUiThread { showCloudError(this@CloudRecordingScheduleSettingsActivity, code) }
                            }
                        }

                        override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                            runOnUiThread { showCloudError(this@CloudRecordingScheduleSettingsActivity, -1) }
                        }
                    })
                } else {
                    runOnUiThread {
                        showCloudError(this@CloudRecordingScheduleSettingsActivity, errorCode)
                    }
                }
            }

            override fun onFailure(call: Call<GetRecordingSchedulerPresetResponse>, t: Throwable) {
                runOnUiThread {
                    showCloudError(this@CloudRecordingScheduleSettingsActivity, -1)
                }
            }
        })
    }

    override fun onSwipedRight() {

    }
}
