/*
 * Shows and manages the saved schedules (Tuya `Timer` objects) of one channel of a garage relay.
 * The device id and channel arrive as intent extras; they build a `DeviceTuyaGarageRelay`, whose
 * listener fills a `TuyaScheduleAdapter` list. Adding, editing and the row menu open
 * `AddEditGarageRelayScheduleActivity` for a result, while removing a schedule and toggling its
 * status go straight to the relay. Changes come back as listener callbacks, which update the
 * adapter. Whenever the list turns out empty, the add screen opens at once.
 */
package com.zenlero.cloudmanager.myers.schedule

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.adapters.TuyaScheduleAdapter
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.tuya.smart.sdk.bean.Timer

import kotlin.concurrent.timerTask

class GarageRelayScheduleActivity : SwipeRightActivity() {
    private val TAG = GarageRelayScheduleActivity::class.qualifiedName

    /**
     * Stays null if the activity starts without an intent, so every use goes through `?.`.
     */
    var relay: DeviceTuyaGarageRelay? = null
    var tuyaScheduleAdapter: TuyaScheduleAdapter? = null
    /**
     * Defaults to 1 when the extra is missing, and is passed unchanged to every relay call and
     * child activity.
     */
    var channel = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garage_relay_schedule)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val settings = AppSettings.getInstance(this)

        intent?.let {
            val deviceId = it.getStringExtra("tuya_device_id_intent_name")
            channel = it.getIntExtra("tuya_channel_intent_name", 1)
            // A missing device id becomes an empty string, and a missing current home becomes 0L.
            relay = DeviceTuyaGarageRelay(this, settings.currentHome?.homeId ?: 0L, deviceId ?: "")
        }

        // Remains null when there is no relay, leaving the title unchanged.
        title = relay?.getSwitchName(channel)

        findViewById<RecyclerView>(R.id.schedule_list).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.schedule_list).layoutManager = LinearLayoutManager(this)
        tuyaScheduleAdapter = TuyaScheduleAdapter(this, arrayListOf())
        tuyaScheduleAdapter?.setOnScheduleAlarmClickedListener(object :
            TuyaScheduleAdapter.OnTuyaScheduleAlarmClickedListener {
            // Does the same as `onEditClicked`: it serializes the tapped `Timer` to JSON with Gson
            // so the child screen can rebuild it. Request code 1 is not checked in
            // `onActivityResult`.
            override fun onMenuClicked(schedule: Timer) {
                // Add/Edit Schedule Alarm Activity
                val intent = Intent(
                    this@GarageRelayScheduleActivity,
                    AddEditGarageRelayScheduleActivity::class.java
                )
                intent.putExtra("tuya_channel_intent_name", channel)
                intent.putExtra("tuya_device_id_intent_name", relay?.id)
                val gson = Gson()
                val scheduleJson =
                    gson.toJson(schedule, object : TypeToken<Timer?>() {}.type)
                intent.putExtra("tuya_schedule_intent_name", scheduleJson)
                startActivityForResult(intent, 1)
            }

            override fun onEditClicked(schedule: Timer) {
                // Add/Edit Schedule Alarm Activity
                val intent = Intent(
                    this@GarageRelayScheduleActivity,
                    AddEditGarageRelayScheduleActivity::class.java
                )
                intent.putExtra("tuya_channel_intent_name", channel)
                intent.putExtra("tuya_device_id_intent_name", relay?.id)
                val gson = Gson()
                val scheduleJson =
                    gson.toJson(schedule, object : TypeToken<Timer?>() {}.type)
                intent.putExtra("tuya_schedule_intent_name", scheduleJson)
                startActivityForResult(intent, 1)
            }

            override fun onRemoveClicked(schedule: Timer) {
                // The row disappears only when the relay later calls `onRelayTaskRemoved`, not
                // here.
                relay?.removeTimerTask(schedule)
            }

            override fun onStatusUpdateClicked(schedule: Timer, status: Boolean) {
                // Changes the adapter's own `Timer` in place, mapping true/false to 1/0, before
                // sending it to the device.
                schedule.status = if (status) 1 else 0
                relay?.updateTimerTask(schedule)
            }
        })
        findViewById<RecyclerView>(R.id.schedule_list).adapter = tuyaScheduleAdapter

        // Set before the `getTimerTask` call below, so the first reply has a receiver.
        relay?.tuyaGarageRelayListener = object : DeviceTuyaGarageRelay.TuyaGarageRelayListener {
            override fun onRelayTaskReceived(tasks: ArrayList<Timer>) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                tuyaScheduleAdapter?.setList(tasks)
                // An empty channel sends the user straight to the add screen instead of an empty
                // list.
                if (tasks.isEmpty()) {
                    addSchedule()
                }
            }

            override fun onRelayTaskUpdated(task: Timer) {
                tuyaScheduleAdapter?.updateItem(task)
            }

            override fun onRelayTaskRemoved(task: Timer) {
                tuyaScheduleAdapter?.removeItem(task)
                // Removing the last schedule behaves like an empty load and opens the add screen.
                if (tuyaScheduleAdapter != null && tuyaScheduleAdapter?.itemCount == 0) {
                    addSchedule()
                }
            }

            // Ignores `error` and `msg`, shows the generic unknown cloud error, and stops the
            // refresh spinner so a pull can be retried.
            override fun onError(error: String, msg: String) {
                showCloudError(this@GarageRelayScheduleActivity, CloudError.UNKNOWN.errorCode)
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            }

            override fun onRelayIntervalChanged(interval: Int) {
            }

            override fun onRelayChanged(index: Int, state: Boolean) {
            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
            }

            override fun onGarageStateChanged(mode: ITuyaInterface.GarageState) {
            }
        }
        // First load. A pull-to-refresh repeats the same request.
        relay?.getTimerTask(channel)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            addSchedule()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            relay?.getTimerTask(channel)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeResources(
            R.color.drawable_default_color, R.color.drawable_default_color,
            R.color.drawable_default_color, R.color.drawable_default_color
        )
    }

    /**
     * Unlike the edit path, no schedule JSON is attached.
     */
    fun addSchedule() {
        val intent = Intent(this, AddEditGarageRelayScheduleActivity::class.java)
        intent.putExtra("tuya_channel_intent_name", channel)
        intent.putExtra("tuya_device_id_intent_name", relay?.id)
        startActivityForResult(intent, 1)
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * Only acts while the frame is GONE, so repeated calls do not restart the fade. The empty
     * click listener makes the overlay take taps meant for the list. The overlay fades from alpha
     * 0 to 1 over 5000 ms.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f).setDuration(5000)
                    .setListener(null)
                startLoadingAnimation(findViewById(R.id.loading_image))
            }
        }
    }

    /**
     * Hides the overlay at once, with no fade, from any thread.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            stopLoadingAnimation(findViewById(R.id.loading_image))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Result codes 29, 30 and 31 cause a reload. Any other result closes the screen if the list is
     * still empty. For example, backing out of the add screen that opened on its own for an empty
     * channel returns here and finishes, instead of leaving an empty list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Schedule was changed: reload the task list after a short delay
            29, 30, 31 -> {
                // The timer is not a daemon. It cancels itself inside its one task, so its thread
                // ends after the single 1000 ms delayed run. The reload is posted to the UI thread
                // because the task runs on the timer's thread.
                val refreshTimer = java.util.Timer("pendingScheduleRefresh", false)
                refreshTimer.schedule(timerTask {
                    refreshTimer.cancel()
                    runOnUiThread {
                        relay?.getTimerTask(channel)
                    }
                }, 1000)
            }
            else -> {
                if (tuyaScheduleAdapter != null && tuyaScheduleAdapter?.itemCount == 0) {
                    finish()
                }
            }
        }
        // Forwards the result to the base class after local handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
