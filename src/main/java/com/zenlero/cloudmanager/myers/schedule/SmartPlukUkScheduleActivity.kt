/*
 * Shows and manages the timer schedules of one channel of a Tuya smart relay. onCreate reads the
 * device id and channel from the launching intent, builds a DeviceTuyaSmartRelay, and wires a
 * TuyaScheduleAdapter whose click callbacks either open AddEditSmartPlugUKScheduleActivity or send
 * remove and status changes to the relay. Results come back through the relay listener, which
 * fills, trims or updates the adapter list. When the list turns out empty the add screen opens on
 * its own, and returning from it with no schedules closes this screen.
 */
package com.zenlero.cloudmanager.myers.schedule

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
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
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.tuya.smart.sdk.bean.Timer
import java.util.TimerTask

class SmartPlukUkScheduleActivity : SwipeRightActivity() {
    private val TAG = SmartPlukUkScheduleActivity::class.qualifiedName
    /**
     * Stays null when the activity is started without an intent, so every use goes through a safe
     * call.
     */
    var relay: DeviceTuyaSmartRelay? = null
    /**
     * Holds the device channel after remapping, not the raw intent value, and this mapped value is
     * what gets forwarded to the add/edit screen and to getTimerTask.
     */
    var channel = 0
    var tuyaScheduleAdapter: TuyaScheduleAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relay_schedule)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val activity = this
        val appSettings = AppSettings.getInstance(activity)

        if (intent != null) {
            val deviceIdService = intent.getStringExtra("tuya_device_id_intent_name")

            channel = intent.getIntExtra("tuya_channel_intent_name", 0)

            // Channel 2 from the intent maps to device channel 1, anything else to 2
            channel = when (channel) {
                2 -> 1
                else -> 2
            }

            // A missing device id becomes an empty string and a missing current home becomes home
            // id 0L.
            relay = DeviceTuyaSmartRelay(
                activity,
                appSettings.currentHome?.homeId ?: 0L, deviceIdService ?: ""
            )
        }
        // The title uses the switch index opposite to the device channel
        title = relay?.getSwitchName(if (channel == 2) 1 else 2)
        val scheduleListView: RecyclerView = findViewById<View>(R.id.schedule_list) as RecyclerView
        scheduleListView.setHasFixedSize(false)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
        scheduleListView.layoutManager = layoutManager
        tuyaScheduleAdapter = TuyaScheduleAdapter(activity, ArrayList())
        tuyaScheduleAdapter!!.setOnScheduleAlarmClickedListener(object : TuyaScheduleAdapter.OnTuyaScheduleAlarmClickedListener{
            override fun onMenuClicked(timer: Timer) {
                // Opens the same editor as onEditClicked, passing the chosen Timer serialized to
                // JSON with Gson under the schedule key.
                val intent = Intent(activity, AddEditSmartPlugUKScheduleActivity::class.java)
                intent.putExtra("tuya_channel_intent_name", channel)
                intent.putExtra("tuya_device_id_intent_name", relay?.id)
                intent.putExtra(
                    "tuya_schedule_intent_name", Gson().toJson(
                        timer,
                        object : TypeToken<Timer>() {}.type
                    )
                )
                startActivityForResult(intent, 1)
            }

            override fun onEditClicked(timer: Timer) {
                val intent = Intent(activity, AddEditSmartPlugUKScheduleActivity::class.java)
                intent.putExtra("tuya_channel_intent_name", channel)
                intent.putExtra("tuya_device_id_intent_name", relay?.id)
                intent.putExtra(
                    "tuya_schedule_intent_name", Gson().toJson(
                        timer,
                        object : TypeToken<Timer>() {}.type
                    )
                )
                startActivityForResult(intent, 1)
            }

            override fun onRemoveClicked(timer: Timer) {
                // The adapter is not changed here; the row disappears only when the relay reports
                // back through onRelayTaskRemoved.
                relay?.removeTimerTask(timer)
            }

            override fun onStatusUpdateClicked(timer: Timer, status: Boolean) {
                // Mutates the adapter's Timer in place (1 for on, 0 for off) before sending it, so
                // the row already reflects the new state.
                timer.status = if (status) 1 else 0
                relay?.updateTimerTask(timer)
            }
        })
        findViewById<RecyclerView>(R.id.schedule_list).adapter = tuyaScheduleAdapter
        // The listener is assigned before the first getTimerTask call below, so the reply to that
        // call has a handler in place.
        relay?.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {
            override fun onRelayChanged(channel: Int, onOff: Boolean) {}
            override fun onRelayTimerChanged(channel: Int, seconds: Int) {}
            override fun onTurnRelayOnOnPowerChanged(onPower: Boolean) {}
            override fun onRelayIntervalChanged(medInterval: Int) {}
            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {}
            // Replaces the whole list and stops the pull-to-refresh spinner; an empty result sends
            // the user straight to the add screen.
            override fun onRelayTaskReceived(timers: java.util.ArrayList<Timer>) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                tuyaScheduleAdapter?.setList(timers)
                if (timers.isEmpty()) {
                    addSchedule()
                }
            }

            override fun onRelayTaskRemoved(timer: Timer) {
                tuyaScheduleAdapter?.removeItem(timer)
                // Removing the last schedule opens the add screen, just as an empty initial load
                // does.
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    addSchedule()
                }
            }

            override fun onRelayTaskUpdated(timer: Timer) {
                tuyaScheduleAdapter?.updateItem(timer)
            }

            override fun onError(error: String, msg: String) {
                // The error and msg arguments are not used; every failure is shown as the generic
                // UNKNOWN cloud error.
                showCloudError(activity, CloudError.UNKNOWN.errorCode)
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            }
        }
        relay?.getTimerTask(channel)
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener { addSchedule() }

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            relay?.getTimerTask(channel)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setColorSchemeResources(
                R.color.drawable_default_color,
                R.color.drawable_default_color,
                R.color.drawable_default_color,
                R.color.drawable_default_color
            )
    }

    /**
     * Starts the editor without a schedule extra, which is what separates adding from editing.
     */
    fun addSchedule() {
        // Add Schedule
        val intent = Intent(this@SmartPlukUkScheduleActivity, AddEditSmartPlugUKScheduleActivity::class.java)
        intent.putExtra("tuya_channel_intent_name", channel)
        intent.putExtra("tuya_device_id_intent_name", relay?.id)
        startActivityForResult(intent, 1)
    }

    override fun onSwipedRight() {
        this.finish()
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            // The fade and click-blocking are set up only when the frame is hidden, so repeated
            // calls don't restart the 5000 ms fade-in.
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {
                    // Swallow clicks while loading
                }
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.loading_frame).animate()
                    .alpha(1f)
                    .setDuration(5000)
                    .setListener(null)
                val loadingView: ImageView = findViewById(R.id.loading_image)

                loadingView.startLoadingAnimation()
            }
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            // Hides the frame at once, with no fade-out, so a later startLoadingAnimation sees it
            // as GONE again.
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val loadingView: ImageView = findViewById(R.id.loading_image)
            loadingView.stopLoadingAnimation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only resultCode is checked; the request code 1 used for every launch is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(resultCode) {
            // Result codes 29, 30 and 31 each trigger a reload of this channel's timers one second
            // later.
            29, 30, 31 -> {
                // Reload the schedule list after a short delay
                val timer = java.util.Timer("pendingScheduleRefresh", false)
                timer.schedule(object : TimerTask(){
                    override fun run() {
                        runOnUiThread {
                            relay?.getTimerTask(channel)
                        }
                        timer.cancel()
                    }
                }, 1000L)
            }
            else -> {
                // Any other result closes this screen if no schedules are listed, which ends the
                // flow where an empty list opened the add screen and the user backed out.
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    finish()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
