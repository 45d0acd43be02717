/*
 * Shows a list of snapshots for one camera, starting at a time passed in the launch intent, and
 * returns the tapped snapshot's time to the caller. onCreate reads the intent extras, fills the
 * time and date headers, builds the list through initList and prepares a bottom sheet whose Save
 * and Send entries act on the long-pressed item through snapshotsItemListener. A calendar dialog
 * jumps to another day and time, and rotation rebuilds the list from the item at the top. While
 * resumed, a self-rescheduling loop calls the adapter's refreshForward and, once its callback
 * runs, waits five seconds before the next round; refreshGeneration, guarded by the activity's
 * monitor, lets onPause and startRefreshTimer stop older rounds.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.CalendarView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter
import com.zenlero.cloudmanager.adapters.SnapshotsAbstractAdapter.SnapshotsItem
import com.zenlero.cloudmanager.adapters.SnapshotsAdapter
import com.zenlero.cloudmanager.adapters.TuyaSnapshotsAdapter
import com.zenlero.cloudmanager.utils.RatioType
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.savePicture
import com.zenlero.cloudmanager.utils.sharePicture

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class SnapshotsActivity : SwipeRightActivity() {

    private val TAG: String? = SnapshotsActivity::class.qualifiedName

    /**
     * Zero means no camera ID was given; initList then falls back to tuyaID, and if both are unset
     * no adapter is created and the list stays empty.
     */
    var cameraID = 0L
    var tuyaID = ""
    /**
     * Used when the intent carries no start time, so the list opens at the moment the activity was
     * created.
     */
    var initTime = Date().time
    var ratioType: RatioType = RatioType.W16H9

    var snapshotsAdapter: SnapshotsAbstractAdapter? = null

    /**
     * These patterns use the default locale and time zone, and calendarClicked parses the header
     * texts back with timeFormat and dateFormat, so the header text and these patterns must stay
     * in step.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss")
    val dateFormat = SimpleDateFormat("dd MMM yyyy")
    val dateTimeLandFormat = SimpleDateFormat("dd MMM yyyy / HH:mm:ss")

    var itemMenuList: ArrayList<BottomMenuAdapter.MenuItem> = arrayListOf()
    private lateinit var bottomMenuAdapter: BottomMenuAdapter
    private var bottom_menu: RecyclerView? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var mOnMenuClickedListener: BottomMenuAdapter.OnMenuClickedListener = object : BottomMenuAdapter.OnMenuClickedListener {
        override fun onMenuClicked(uniqueId: Int) {
            // IDs match those given to the menu items in initBottomSheet: 11 shares, 12 saves;
            // with no long-pressed item nothing runs, but the sheet is still dismissed.
            when (uniqueId) {
                11 -> selectedItem?.let { selectedItem ->
                    snapshotsItemListener.onShare(selectedItem)
                }
                12 -> selectedItem?.let { selectedItem ->
                    snapshotsItemListener.onDownload(selectedItem)
                }
            }
            bottomSheetDialog.dismiss()
        }
    }

    var currentDialog: Dialog? = null
    var isLandscape: Boolean = false

    /**
     * Set by onLongClicked just before the sheet opens and read by the menu listener when an entry
     * is chosen.
     */
    var selectedItem: SnapshotsItem? = null

    val snapshotsItemListener: SnapshotsAbstractAdapter.OnSnapshotsItemListener = object : SnapshotsAbstractAdapter.OnSnapshotsItemListener {
        override fun onClicked(accountAdapterItem: SnapshotsItem) {
            val result = Intent()
            result.putExtra("snapshots_time_intent_name", accountAdapterItem.imageDate)
            // Result code 28 carries the snapshot time in milliseconds under the same extra name
            // this activity reads its start time from.
            setResult(28, result)
            closeActivity()
        }

        override fun onLongClicked(accountAdapterItem: SnapshotsItem) {
            Log.e(TAG, "onLongClicked")
            selectedItem = accountAdapterItem
            bottomSheetDialog.show()
        }

        override fun onCurrentTopChanged(accountAdapterItem: SnapshotsItem) {
            // Keeps the headers matching the topmost visible item; calendarClicked later reads
            // these texts to seed its dialog.
            findViewById<TextView>(R.id.time_title).text = timeFormat.format(accountAdapterItem.imageDate)
            findViewById<TextView>(R.id.date_title).text = dateFormat.format(accountAdapterItem.imageDate)
            findViewById<TextView>(R.id.date_title_land).text = dateTimeLandFormat.format(accountAdapterItem.imageDate)
        }

        override fun onShare(accountAdapterItem: SnapshotsItem) {
            sharePicture(this@SnapshotsActivity, snapshotsAdapter?.getBitmap(accountAdapterItem))
        }

        override fun onDownload(accountAdapterItem: SnapshotsItem) {
            savePicture(this@SnapshotsActivity, accountAdapterItem.imgPath, snapshotsAdapter?.getBitmap(accountAdapterItem))
        }
    }

    /**
     * Holds the latest scheduled refresh task so onPause, closeActivity and startRefreshTimer can
     * cancel it.
     */
    private var refreshForwardTask: TimerTask? = null
    /**
     * Each start or pause bumps this counter; a pending refresh round continues only if its
     * captured value still matches, so a bump ends every older chain.
     */
    private var refreshGeneration = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snapshots)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each extra is read only when present, so missing ones keep the field defaults above.
        if (intent != null) {
            if (intent.hasExtra("cloud_camera_id_intent_name")) {
                cameraID = intent.getLongExtra("cloud_camera_id_intent_name", 0)
            }
            if (intent.hasExtra("snapshots_time_intent_name")) {
                initTime = intent.getLongExtra("snapshots_time_intent_name", Date().time)
            }
            if (intent.hasExtra("ratio_type_intent_name")) {
                ratioType = intent.getSerializableExtra("ratio_type_intent_name") as RatioType
            }
            if (intent.hasExtra("tuya_device_id_intent_name")) {
                // A null string extra becomes empty, which initList treats as no device.
                tuyaID = intent.getStringExtra("tuya_device_id_intent_name") ?: ""
            }
        }

        findViewById<TextView>(R.id.time_title).text = timeFormat.format(initTime)
        findViewById<TextView>(R.id.date_title).text = dateFormat.format(initTime)
        findViewById<TextView>(R.id.date_title_land).text = dateTimeLandFormat.format(initTime)

        // The start orientation is taken from resources; later changes arrive through
        // onConfigurationChanged.
        isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        initList(initTime, isLandscape)

        findViewById<ConstraintLayout>(R.id.info_block).setOnClickListener {
            calendarClicked()
        }

        findViewById<ConstraintLayout>(R.id.info_block_land).setOnClickListener {
            calendarClicked()
        }

        initBottomSheet()
    }

    override fun onResume() {
        // Starts a new refresh generation each time the activity returns to the foreground.
        startRefreshTimer()
        super.onResume()
    }

    override fun onPause() {
        synchronized(this) {
            // Bumping under the lock invalidates any refresh callback still pending in the
            // adapter, while cancel stops a timer already scheduled.
            refreshGeneration++
            refreshForwardTask?.cancel()
        }
        super.onPause()
    }

    /**
     * Swiping right is deliberately ignored here.
     */
    override fun onSwipedRight() {
    }

    /**
     * Creates a fresh adapter on every call, dropping the previous one; a nonzero cameraID takes
     * precedence over tuyaID.
     */
    fun initList(startTime: Long, orientationLandscape: Boolean) {
        if (cameraID != 0L) {
            snapshotsAdapter = SnapshotsAdapter(this, arrayListOf(), cameraID, ratioType)
        } else if (tuyaID.isNotEmpty()) {
            snapshotsAdapter = TuyaSnapshotsAdapter(this, arrayListOf(), tuyaID, ratioType)
        }
        snapshotsAdapter?.updateSnapshots(startTime)
        snapshotsAdapter?.setOnPlaybackPreviewImageItemListener(snapshotsItemListener)
        if (orientationLandscape) {
            findViewById<ConstraintLayout>(R.id.info_block).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.info_block_land).visibility = View.VISIBLE
            snapshotsAdapter?.isLandscape = true
            findViewById<RecyclerView>(R.id.snapshots_list).apply {
                setHasFixedSize(false)
                // Horizontal with reverseLayout true, so the first item sits at the right edge.
                layoutManager = LinearLayoutManager(this@SnapshotsActivity, LinearLayoutManager.HORIZONTAL, true)
                adapter = snapshotsAdapter
            }
        } else {
            findViewById<ConstraintLayout>(R.id.info_block).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.info_block_land).visibility = View.GONE
            snapshotsAdapter?.isLandscape = false
            findViewById<RecyclerView>(R.id.snapshots_list).apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(this@SnapshotsActivity, LinearLayoutManager.VERTICAL, false)
                adapter = snapshotsAdapter
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The list is rebuilt from the adapter's currentTopDate, or the current time if there is
        // no adapter; later refresh rounds use the new adapter because refreshTimer reads
        // snapshotsAdapter at each call.
        runOnUiThread {
            isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            // The calendar dialog is closed and forgotten before the list is rebuilt.
            currentDialog?.dismiss()
            currentDialog = null
            initList(snapshotsAdapter?.currentTopDate ?: Date().time, isLandscape)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun closeActivity() {
        // Only the current task is cancelled here; the generation is not bumped, and onPause
        // follows finish.
        hideKeyboard(this)
        refreshForwardTask?.cancel()
        finish()
    }

    /**
     * Must run before any long click, since onLongClicked uses the lateinit bottomSheetDialog.
     */
    fun initBottomSheet() {
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.simple_bottom_sheet, null)
        bottom_menu = dialogView.findViewById(R.id.bottom_menu)

        val context: Context = this@SnapshotsActivity
        bottomSheetDialog = BottomSheetDialog(context)
        // DPAD_LEFT hides the sheet; key-down events are passed to the dialog's onKeyDown, other
        // actions return false, and a null event is consumed.
        bottomSheetDialog.setOnKeyListener { _, keyCode, event ->
            event?.let {
                if (it.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    bottomSheetDialog.hide()
                }
                if (it.action == KeyEvent.ACTION_DOWN) bottomSheetDialog.onKeyDown(keyCode, event) else false
            } ?: true
        }
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            // Opens fully expanded, and skipCollapsed with isHideable lets a drag down go straight
            // to hidden without a collapsed stop.
            override fun onShow(dialog: DialogInterface) {
                val dialog = dialog as BottomSheetDialog
                val bottomSheetInternal: View =
                    dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                BottomSheetBehavior.from(bottomSheetInternal).state =
                    BottomSheetBehavior.STATE_EXPANDED
                BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
                BottomSheetBehavior.from(bottomSheetInternal).isHideable = true
            }
        })

        // Save is listed first with ID 12 and Send second with ID 11; the listener dispatches by
        // these IDs, not by position.
        itemMenuList.add(BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_save), R.drawable.downloadarchive1, 12))
        itemMenuList.add(BottomMenuAdapter.MenuItem(getString(R.string.common_buttons_send), R.drawable.share, 11))

        bottomMenuAdapter = BottomMenuAdapter(context, itemMenuList)
        bottomMenuAdapter.setOnMenuClickedListener(mOnMenuClickedListener)

        bottom_menu?.adapter = bottomMenuAdapter
        bottom_menu?.apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(context)
            adapter = bottomMenuAdapter
        }

        // The sheet stays hidden until onLongClicked shows it.
        bottomSheetDialog.hide()
    }

    fun calendarClicked() {
        // dateFormat has no time fields, so this gives local midnight of the header's day, for
        // example "05 Mar 2024" parses to 00:00 that day.
        var selectedDate = dateFormat.parse(findViewById<TextView>(R.id.date_title).text.toString()).time

        currentDialog = Dialog(this)

        currentDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = layoutInflater.inflate(R.layout.custom_calendar, null)
        val timeEditText: AppCompatEditText = view.findViewById(R.id.time_text)
        val calendarView: CalendarView = view.findViewById(R.id.calendar_view)

        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = selectedDate
        calendarView.setDate(selectedDate, false, false)

        // Only year, month and day are replaced, so selectedDate stays at midnight of the picked
        // day.
        calendarView.setOnDateChangeListener { view, year, month, dayOfMonth ->
            val newCal = Calendar.getInstance()
            newCal.timeInMillis = selectedDate
            newCal.set(year, month, dayOfMonth)
            selectedDate = newCal.timeInMillis
        }

        // The header time is cut to hours and minutes; seconds are dropped.
        timeEditText.setText(DateFormat.format("HH:mm", timeFormat.parse(findViewById<TextView>(R.id.time_title).text.toString())))
        timeEditText.addTextChangedListener(TimeTextWatcher(timeEditText))

        currentDialog?.setOnDismissListener { currentDialog = null }

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            try {
                // The entered time is an offset from the selected day's start, so it is parsed in UTC
                val formatter = SimpleDateFormat("HH:mm")
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"))
                val timeDate = formatter.parse(timeEditText.text.toString())
                // Example: "14:30" parsed in UTC is 52,200,000 ms, which added to the day's local
                // midnight gives 14:30 on that day; an empty or malformed time throws, is caught
                // and leaves the dialog open.
                val resultMillis = timeDate.time + selectedDate
                snapshotsAdapter?.updateSnapshots(resultMillis)
                currentDialog?.dismiss()
            } catch (e: Exception) {
            }
        }
        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }

        currentDialog?.setContentView(view)
        currentDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        currentDialog?.show()
    }

    fun startRefreshTimer() {
        // Cancelling the old task and bumping the generation under one lock leaves only the chain
        // started here alive.
        val generation = synchronized(this) {
            refreshForwardTask?.cancel()
            ++refreshGeneration
        }
        refreshTimer(generation)
    }

    fun refreshTimer() {
        // Joins the current generation without invalidating the chain already running.
        refreshTimer(synchronized(this) { refreshGeneration })
    }

    /**
     * Each round asks the adapter to refresh; its callback, under the activity lock, schedules one
     * more round only if the generation has not changed since the chain began.
     */
    private fun refreshTimer(generation: Int) {
        snapshotsAdapter?.refreshForward {
            synchronized(this@SnapshotsActivity) {
                if (generation == refreshGeneration) {
                    // Each round gets its own one-shot timer thread, which is not a daemon, so it
                    // is cancelled when the task fires and again when the task itself is
                    // cancelled.
                    val timer = Timer("RefreshForwardTask", false)
                    val task = object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            refreshTimer(generation)
                        }
                        override fun cancel(): Boolean {
                            timer.cancel()
                            return super.cancel()
                        }
                    }
                    // Waits 5000 ms after the callback before the next refresh.
                    timer.schedule(task, 5000L)
                    refreshForwardTask = task
                }
            }
        }
    }
}
