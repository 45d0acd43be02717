/*
 * Lets the user edit a per-weekday alarm window, stored on a device as do-not-disturb presets
 * through TuyaManager. Seven day rows and seven pager pages share the index 0..6, Monday first,
 * and choosing a row or swiping to a page marks the same day as selected. Edits from the circle,
 * the time dialog or the copy dialog all go through setTime. setTime saves the inverse window,
 * from the alarm end to the alarm start, under the loop value for that day, and redraws the row
 * and page with setRange once the save succeeds. update loads the stored presets at start and
 * again after result code 1.
 */
package com.zenlero.cloudmanager.myers.alarms

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.schedulefragments.CircleTimeFragment
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeMinutes
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeMinutesToInt
import com.zenlero.cloudmanager.views.SmallTimeCircle
import com.zenlero.cloudmanager.views.TimeRangeCircledMenu
import org.jetbrains.anko.doAsync

class MyersAlarmScheduleSettingsActivity : SwipeRightActivity() {
    /**
     * Used as the log tag when parsing or saving in a dialog throws.
     */
    private val TAG = MyersAlarmScheduleSettingsActivity::class.qualifiedName
    var viewPagerFragmentAdapter: ViewPagerFragmentAdapter? = null
    /**
     * The one dialog that is open, if any; its dismiss listener sets this back to null, and a
     * configuration change dismisses it.
     */
    var currentDialog: Dialog? = null
    /**
     * Stays empty when the launching intent carries no device id extra.
     */
    var tuyaDeviceID: String = ""

    /**
     * The views of one weekday row, plus selected, which marks the day that edits apply to, and
     * tuyaID, the id of the stored preset for that day, or -1 while none is known.
     */
    data class DayCircle (
        val text: AppCompatTextView,
        val circle: SmallTimeCircle,
        val block: LinearLayout,
        var selected: Boolean = false,
        var tuyaID: Long = -1)

    /**
     * Indexed 0 = Monday to 6 = Sunday; the same index picks the pager page and the TuyaManager
     * loop value for that day.
     */
    val days = ArrayList<DayCircle>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tuya_alarm_schedule_settings)

        // Toolbar.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get device id and name.
        intent?.let {
            // A missing or null extra falls back to an empty id.
            tuyaDeviceID = intent.getSerializableExtra("tuya_device_id_intent_name") as String? ?: ""
            if (intent.hasExtra("title_intent_name"))
                title = intent.getStringExtra("title_intent_name")
        }

        /**
         * Cleared first so the seven rows are not added twice if onCreate runs again on this
         * instance.
         */
        days.clear()

        var views = arrayOfNulls<DayCircle>(7)
        views[0] = DayCircle(findViewById(R.id.monday_text), findViewById(R.id.monday_circle), findViewById(R.id.monday_block))
        views[1] = DayCircle(findViewById(R.id.tuesday_text), findViewById(R.id.tuesday_circle), findViewById(R.id.tuesday_block))
        views[2] = DayCircle(findViewById(R.id.wednesday_text), findViewById(R.id.wednesday_circle), findViewById(R.id.wednesday_block))
        views[3] = DayCircle(findViewById(R.id.thursday_text), findViewById(R.id.thursday_circle), findViewById(R.id.thursday_block))
        views[4] = DayCircle(findViewById(R.id.friday_text), findViewById(R.id.friday_circle), findViewById(R.id.friday_block))
        views[5] = DayCircle(findViewById(R.id.saturday_text), findViewById(R.id.saturday_circle), findViewById(R.id.saturday_block))
        views[6] = DayCircle(findViewById(R.id.sunday_text), findViewById(R.id.sunday_circle), findViewById(R.id.sunday_block))

        /**
         * All seven slots are filled above, so days always ends up with seven entries in weekday
         * order.
         */
        views.filterNotNull().forEach { days.add(it) }

        days.forEachIndexed { i, it ->
            it.block.setOnClickListener {
                selectDay(i)

                // Moving the pager fires onPageSelected, which selects the same day again, so a
                // tap and a swipe end in the same state.
                findViewById<ViewPager2>(R.id.viewpager).currentItem = i
            }
        }

        findViewById<ImageView>(R.id.remove_btn).setOnClickListener {
            askUserDelete()
        }

        findViewById<ImageButton>(R.id.copy_button).setOnClickListener {
            askUserCopyDays()
        }

        initPagerFragment()

        /**
         * Starts loading the stored presets, which then overwrite the default ranges drawn on the
         * rows and pages.
         */
        update()
    }

    /**
     * Only one day is selected at a time: every row is first reset to the disabled colour and
     * non-editing state, then the row at index is highlighted. An index outside 0..6 throws.
     */
    private fun selectDay(index: Int) {
        days.forEach {
            it.selected = false
            it.circle.setEditting(false)
            it.text.setTextColor(ContextCompat.getColor(this, R.color.radial_text_disabled_color))
        }

        days[index].let {
            it.selected = true
            it.circle.setEditting(true)
            it.text.setTextColor(ContextCompat.getColor(this, R.color.radial_text_color))
        }
    }

    /**
     * Builds seven pages that all report to the same activity handlers, so a change on any page is
     * applied to whichever day is selected, not to a fixed day.
     */
    private fun initPagerFragment() {
        val adapter = ViewPagerFragmentAdapter(this)
        var fragments = arrayOfNulls<CircleTimeFragment>(7)

        fragments[0] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[1] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[2] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[3] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[4] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[5] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        fragments[6] = CircleTimeFragment().let {
            it.timeRangeChanged = { startTime, endTime, canCrossZero -> timeRangeChangedHandler(startTime, endTime, canCrossZero) }
            it.onClicked = { askUserTimeRange() }
            it.onSwipeChange = { isSwiping -> onSwipeChangedHandler(isSwiping) }
            it
        }

        // The list position is the day index, and the adapter hands out these same instances
        // instead of creating new fragments.
        adapter.arrayList = ArrayList(fragments.filterNotNull())

        viewPagerFragmentAdapter = adapter

        findViewById<ViewPager2>(R.id.viewpager).adapter = adapter

        // Keeps the selected row in step when the user swipes between pages.
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectDay(position)
            }
        })
    }

    /**
     * While the user drags on a circle, pager swiping is turned off so the drag does not also
     * change the page.
     */
    fun onSwipeChangedHandler(isSwiping: Boolean) {
        findViewById<ViewPager2>(R.id.viewpager)?.apply { isUserInputEnabled = !isSwiping }
    }

    /**
     * Nothing is saved unless setDNDEnabled reports true; when it does, the new range is written
     * for each selected day, which is at most one through selectDay.
     */
    fun timeRangeChangedHandler(startTime: Int, endTime: Int, crossesZero: Boolean) {
        TuyaManager(this).setDNDEnabled {
            if (it) {
                days.forEachIndexed { i, day ->
                    if (day.selected)
                        setTime(i, startTime, endTime, crossesZero)
                }
            }
        }
    }

    /**
     * start and end are alarm times in minutes of the day. The preset that is stored runs the
     * other way, from end to start, so the device is quiet outside the alarm window.
     */
    private fun setTime(index: Int, start: Int, end: Int, crossesZero: Boolean) {
        val day = days[index]
        // Called once a save finishes. On success it redraws the day with the preset's own start
        // and end, which are the alarm end and start. It adopts the returned id only when it is
        // non-negative, and edits pass -1 so the known id is kept.
        val token: (Boolean, Long) -> Unit = { ok, outInt  ->
            if (ok) {
                setRange(index, end, start)
                if (outInt >= 0)
                    day.tuyaID = outInt
            }
        }

        val tuyaManager = TuyaManager(this)

        // An equal start and end flagged as crossing zero deletes the day's preset. Resetting
        // tuyaID to -1 makes the next save add a new one. The redraw then gets equal values; for
        // 480 and 480, setRange draws the circle from 480 with length 1440 and the page from 120
        // with length 1440.
        if (start == end && crossesZero) {
            tuyaManager.deleteDNDPresetItem(day.tuyaID) { ok ->
                if (ok)
                    day.tuyaID = -1L
                token(ok, -1L)
            }
        }
        else {
            // The do-not-disturb period runs from the alarm end to the alarm start.
            tuyaManager.setDNDEnabled { enabled ->
                if (enabled) {
                    // A known preset id is edited in place; otherwise a new preset is added, and
                    // its returned id is kept by the callback.
                    if (day.tuyaID >= 0) {
                        tuyaManager.editDNDPreset(
                            day.tuyaID,
                            intToTimeMinutes(end),
                            intToTimeMinutes(start),
                            tuyaDeviceID,
                            tuyaManager.getLoopByIndex(index)) { ok -> token(ok, -1L) }
                    }
                    else {
                        tuyaManager.addDNDPreset(
                            intToTimeMinutes(end),
                            intToTimeMinutes(start),
                            tuyaDeviceID,
                            tuyaManager.getLoopByIndex(index)) { ok, id -> token(ok, id) }
                    }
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
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 1 triggers a reload; any other code leaves the shown ranges as they
        // are.
        if (resultCode == 1) {
            update()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fetches the device's preset list off the main thread and applies it on the UI thread. Each
     * preset is matched to every day whose loop value equals its loops field, and a later matching
     * preset overwrites an earlier one for the same day. A null list changes nothing.
     */
    fun update() {
        doAsync {
            val manager = TuyaManager(this@MyersAlarmScheduleSettingsActivity)
            manager.getDNDPresetList(tuyaDeviceID) { presets ->
                runOnUiThread {
                    presets?.forEach { preset ->
                        days.forEachIndexed { i, day ->
                            if (preset.loops == manager.getLoopByIndex(i)) {
                                day.tuyaID = preset.id
                                setRange(i, timeMinutesToInt(preset.startTime), timeMinutesToInt(preset.endTime))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * start and end are the preset's quiet window in minutes. The row circle and the page are
     * drawn from the alarm side of that window. For start 60 and end 420, the circle gets (420,
     * 1080). The page start is shifted back 360 minutes and wrapped into 0..1439, giving (60,
     * 1080).
     */
    fun setRange(pos: Int , start: Int, end: Int) {
        // When start is greater than end, the circle starts at start with distance end - start,
        // and the page starts at start - 360, wrapped, with that same distance.
        if (start>end) {
            days[pos].circle.setRange(start, end - start)

            var realAngle = start - 360
            if (realAngle < 0)
                realAngle += 1440
            viewPagerFragmentAdapter?.setRange(pos, realAngle, (end-start))
        }
        else {
            days[pos].circle.setRange(end, start + (1440 - end))

            var realAngle = end - 360
            if (realAngle < 0)
                realAngle += 1440
            viewPagerFragmentAdapter?.setRange(pos, realAngle, (start+(1440 -end)))
        }
    }

    /**
     * A configuration change dismisses any open dialog instead of keeping it across the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        currentDialog?.dismiss()
    }

    /**
     * Asks for confirmation before resetting the schedules of the selected days; declining only
     * closes the dialog.
     */
    private fun askUserDelete() {
        val dialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.yes_no_dialog, null)

        view.findViewById<TextView>(R.id.message).text = getString(R.string.devices_settings_alarms_clear_alarm_schedule_request)
        view.findViewById<TextView>(R.id.title).text = getString(R.string.common_messages_titles_confirmation)

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).apply {
            setOnClickListener {
                dialog.dismiss()

                deleteSelectedSchedules()
            }
        }

        view.findViewById<View>(R.id.negative_btn).apply {
            setOnClickListener{ dialog.dismiss() }
        }

        dialog.setContentView(view)

        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(this, dialog)

        dialog.show()

        currentDialog = dialog
    }

    /**
     * Clearing does not delete the preset. It saves a quiet window from 0 to 1439 for each
     * selected day, editing the known preset or adding one. On success, setRange(…, 0, 1439) draws
     * the circle as (1439, 1) and the page as (1079, 1).
     */
    private fun deleteSelectedSchedules() {
        val manager = TuyaManager(this)

        days.forEachIndexed { i, day ->
            if (day.selected) {
                val token: (Boolean, Long) -> Unit = { ok, outInt ->
                    if (ok) {
                        if (outInt >= 0)
                            day.tuyaID = outInt
                        setRange(days.indexOf(day), 0, 1439)
                    }
                }

                if (day.tuyaID >= 0) {
                    manager.editDNDPreset(
                        day.tuyaID,
                        intToTimeMinutes(0),
                        intToTimeMinutes(1439),
                        tuyaDeviceID,
                        manager.getLoopByIndex(i)) { ok -> token(ok, -1L) }
                }
                else {
                    manager.addDNDPreset(
                        intToTimeMinutes(0),
                        intToTimeMinutes(1439),
                        tuyaDeviceID,
                        manager.getLoopByIndex(i)) { ok, id -> token(ok, id) }
                }
            }
        }
    }

    /**
     * The fragments are built in advance and held in arrayList, so the helpers below can reach a
     * page's fragment by day index or by the pager's current item.
     */
    inner class ViewPagerFragmentAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        var arrayList: ArrayList<CircleTimeFragment> = ArrayList()

        override fun getItemCount(): Int = arrayList.size

        override fun createFragment(position: Int): CircleTimeFragment {
            return arrayList[position]
        }

        /**
         * Applies to the page the pager shows right now, which is also the selected day.
         */
        fun setCurrentRange(startMinutes: Int, distanceMinutes: Int) {
            arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].setRange(startMinutes, distanceMinutes)
        }

        fun setRange(index: Int , startMinutes: Int, distanceMinutes: Int) {
            arrayList[index].setRange(startMinutes, distanceMinutes)
        }

        fun getCurrentTimePicker(): TimeRangeCircledMenu? {
            return arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].getTimePicker()
        }

        fun clearCurrent() {
            arrayList[findViewById<ViewPager2>(R.id.viewpager).currentItem].clear()
        }

    }

    /**
     * Opens a dialog with from and to times, filled in from the current page when that page
     * reports a time. Confirming redraws the current page and then saves the range for the
     * selected day.
     */
    fun askUserTimeRange() {
        currentDialog = Dialog(this)
        val view = layoutInflater.inflate(R.layout.schedule_set_time_dialog, null)

        val timeFrom = view.findViewById<AppCompatEditText>(R.id.time_text_from)
        val timeTo = view.findViewById<AppCompatEditText>(R.id.time_text_to)

        timeFrom.addTextChangedListener(TimeTextWatcher(timeFrom))
        timeTo.addTextChangedListener(TimeTextWatcher(timeTo))

        val currentPicker = viewPagerFragmentAdapter?.arrayList?.get(findViewById<ViewPager2>(R.id.viewpager).currentItem)
        val startTimePicker = currentPicker?.getCurrentTime()

        if (startTimePicker != null) {
            timeFrom.setText(intToTimeMinutes(startTimePicker.first))
            timeTo.setText(intToTimeMinutes(startTimePicker.second))
        }

        currentDialog?.setOnDismissListener {
            currentDialog = null
        }

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).apply {
            setOnClickListener {
                try {
                    var startTime = timeMinutesToInt(timeFrom.text.toString())
                    var endTime = timeMinutesToInt(timeTo.text.toString())

                    // The page position is the start minus 360, wrapped into 0..1439, and the
                    // distance wraps past midnight. For 22:00 to 07:00, 1320 and 420 give start
                    // 960 and distance 540, and crossesZero is true because 1320 > 420.
                    var start = startTime - 360
                    if (start < 0)
                        start += 1440

                    var distance = endTime - startTime
                    if (distance < 0)
                        distance += 1440

                    viewPagerFragmentAdapter?.setCurrentRange(start, (distance))

                    timeRangeChangedHandler(startTime, endTime, startTime > endTime)

                    currentDialog?.dismiss()
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
        }

        view.findViewById<View>(R.id.negative_btn).apply {
            setOnClickListener{ currentDialog?.dismiss() }
        }

        currentDialog?.setContentView(view)

        // The window attributes are copied and set back unchanged before the width is set.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = layoutParams

        // currentDialog was set at the top of this method and is only cleared on dismiss, so it is
        // non-null here.
        setDialogWidth(this, currentDialog!!, 320f)

        currentDialog?.show()
    }

    /**
     * Copies the range shown on the current page to every day checked in the dialog. Checkbox i
     * maps to day index i, Monday first.
     */
    fun askUserCopyDays() {
        currentDialog = Dialog(this)

        val view = layoutInflater.inflate(R.layout.copy_schedule_to_days_dialog, null)
        var boxs = arrayOf<AppCompatCheckBox>(view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_1),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_2),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_3),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_4),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_5),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_6),
            view.findViewById<AppCompatCheckBox>(com.zenlero.pro.R.id.day_7))

        val switchBlock = view.findViewById<RelativeLayout>(com.zenlero.pro.R.id.week_switcher_block)
        val switcher = view.findViewById<SwitchCompat>(com.zenlero.pro.R.id.week_switcher)

        // The week switch is shown on only while all seven boxes are checked, whichever box
        // changed.
        for(i in 0..6) {
            boxs[i].setOnCheckedChangeListener({ _, _ ->
                switcher.isChecked = boxs.all { it.isChecked }
            })
        }

        // Tapping the switch row flips the switch and sets every box to match; each box change
        // then recomputes the switch to the same value.
        switchBlock.setOnClickListener {
            val checked = !switcher.isChecked

            switcher.isChecked = checked

            boxs.forEach { it.isChecked = checked }
        }

        currentDialog?.setOnDismissListener {
            currentDialog = null
        }

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).apply {
            setOnClickListener {
                try {
                    var selectedDays = ArrayList<Int>()

                    boxs.forEachIndexed { i, box ->
                        if (box.isChecked)
                            selectedDays.add(i)
                    }

                    // If the current page reports no time, nothing is saved but the dialog still
                    // closes. Each checked day is saved through setTime, using the crossing flag
                    // of the current page. Each day is redrawn only from setTime's success
                    // callback.
                    viewPagerFragmentAdapter?.getCurrentTimePicker()?.getCurrentTime()?.let { time ->
                        selectedDays.forEach {
                            setTime(it, time.first, time.second, viewPagerFragmentAdapter?.getCurrentTimePicker()?.isCrossesZero() ?: false)
                        }
                    }

                    currentDialog?.dismiss()
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
        }

        view.findViewById<View>(R.id.negative_btn).apply {
            setOnClickListener{ currentDialog?.dismiss() }
        }

        currentDialog?.setContentView(view)

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(currentDialog?.window?.attributes)
        currentDialog?.window?.attributes = layoutParams

        setDialogWidth(this, currentDialog!!, 320f)

        currentDialog?.show()
    }

    /**
     * Overridden with an empty body, so this activity adds no action on a right swipe.
     */
    override fun onSwipedRight() {
    }
}
