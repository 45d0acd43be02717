/*
 * Shows the timer schedules of one relay channel in a list and hands creation and editing to
 * AddEditRelayScheduleActivity. onCreate reads the device id and channel from the launching
 * intent, builds a DeviceTuyaSmartRelay, wires the adapter's row callbacks to relay update and
 * remove calls or to the editor, and registers a relay listener whose task callbacks refill the
 * adapter. The task list is requested on first load, on pull-to-refresh and, one second later,
 * after certain editor results. An empty list opens the editor for a new schedule, and if the
 * editor then returns any other result while the list is still empty, the screen closes.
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
import kotlin.concurrent.schedule

class RelayScheduleActivity : SwipeRightActivity() {

    private val TAG = RelayScheduleActivity::class.qualifiedName

    /**
     * Stays null when there is no launching intent, so every relay call below goes through ?. and
     * does nothing in that case.
     */
    var relay: DeviceTuyaSmartRelay? = null
    /**
     * Falls back to channel 0 when the intent carries no channel extra.
     */
    var channel = 0
    var tuyaScheduleAdapter: TuyaScheduleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_relay_schedule)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val currentSettings = AppSettings.getInstance(this)
        var deviceID: String? = null


        if (intent != null) {
            deviceID = intent.getStringExtra("tuya_device_id_intent_name")
            channel = intent.getIntExtra("tuya_channel_intent_name", 0)
            // A missing current home becomes homeId 0L and a missing device id becomes an empty
            // string before reaching the relay constructor.
            relay = DeviceTuyaSmartRelay(
                this,
                currentSettings.currentHome?.homeId ?: 0L,
                deviceID ?: ""
            )
        }

        title = relay?.getSwitchName(channel)

        val lv_scheduleList = findViewById<RecyclerView>(R.id.schedule_list)
        lv_scheduleList.setHasFixedSize(false)
        lv_scheduleList.layoutManager = LinearLayoutManager(this)

        // Starts empty and is filled only when onRelayTaskReceived delivers the relay's task list.
        tuyaScheduleAdapter = TuyaScheduleAdapter(this, arrayListOf())
        tuyaScheduleAdapter?.setOnScheduleAlarmClickedListener(object :
            TuyaScheduleAdapter.OnTuyaScheduleAlarmClickedListener {
            override fun onEditClicked(schedule: Timer) {
                showAddEditSchedule(schedule)
            }


            override fun onMenuClicked(schedule: Timer) {
                showAddEditSchedule(schedule)
            }

            override fun onStatusUpdateClicked(schedule: Timer, isChecked: Boolean) {

                // The switch state is stored as 1 or 0 on the timer before it is sent, and the
                // adapter row is refreshed only when onRelayTaskUpdated reports back.
                schedule.status = if (isChecked) 1 else 0
                relay?.updateTimerTask(schedule)
            }

            override fun onRemoveClicked(schedule: Timer) {
                // The row is not removed here; it leaves the list when the relay answers through
                // onRelayTaskRemoved.
                relay?.removeTimerTask(schedule)
            }

            // Sends the channel, the device id and the timer serialized to JSON with Gson, whereas
            // addSchedule sends only the first two extras.
            private fun showAddEditSchedule(
                schedule: Timer
            ) {

                val addEditActivity =
                    Intent(this@RelayScheduleActivity, AddEditRelayScheduleActivity::class.java)
                addEditActivity.putExtra("tuya_channel_intent_name", channel)
                addEditActivity.putExtra(
                    "tuya_device_id_intent_name",
                    relay?.id
                )
                val serializedSchedule = Gson().toJson(
                    schedule,
                    object : TypeToken<Timer>() {}.type
                )
                addEditActivity.putExtra(
                    "tuya_schedule_intent_name",
                    serializedSchedule
                )
                // Request code 1 is passed, but onActivityResult below branches only on the result
                // code.
                startActivityForResult(addEditActivity, 1)
            }
        })
        findViewById<RecyclerView>(R.id.schedule_list).adapter = tuyaScheduleAdapter


        relay?.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {


            override fun onRelayTimerChanged(relayi: Int, delay: Int) {

            }

            override fun onRelayChanged(relayNumber: Int, state: Boolean) {

            }

            override fun onRelayIntervalChanged(interval: Int) {

            }

            override fun onRelayTaskReceived(timerTasks: ArrayList<Timer>) {
                // Ends the pull-to-refresh spinner whether the load came from first load, a swipe
                // or a delayed refresh.
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false

                tuyaScheduleAdapter?.setList(timerTasks)

                // An empty result immediately opens the editor for a new schedule instead of
                // showing an empty list.
                if (timerTasks.isEmpty()) {
                    addSchedule()
                }
            }


            // Deleting the last row drops itemCount to 0 and opens the editor, the same as an
            // empty load.
            override fun onRelayTaskRemoved(timer: Timer) {
                tuyaScheduleAdapter?.removeItem(timer)
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    addSchedule()
                }
            }

            override fun onRelayTaskUpdated(timer: Timer) {
                tuyaScheduleAdapter?.updateItem(timer)
            }


            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {

            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {

            }

            override fun onError(code: String, error: String) {
                // The code and message reported by the relay are not shown; the user always sees
                // the UNKNOWN cloud error.
                showCloudError(this@RelayScheduleActivity, CloudError.UNKNOWN.errorCode)
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            }
        }


        //first loading
        relay?.getTimerTask(channel)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(View.OnClickListener {
            addSchedule()
        })

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener {
                // The spinner started by this swipe is cleared by onRelayTaskReceived or onError,
                // so a request with no reply leaves it spinning.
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
     * Opens the editor without a serialized timer, using the same request code as editing.
     */
    fun addSchedule() {
        val intent =
            Intent(this@RelayScheduleActivity, AddEditRelayScheduleActivity::class.java)
        intent.putExtra("tuya_channel_intent_name", channel)
        intent.putExtra("tuya_device_id_intent_name", relay?.id)
        startActivityForResult(intent, 1)
    }


    override fun onSwipedRight() {
        finish()
    }

    /**
     * runOnUiThread lets background callers use this, and the GONE check stops repeated calls from
     * restarting the 5000 ms fade from alpha 0 to 1.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                // swallow clicks while the loading overlay is shown
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                    }
                })
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f)
                    .setDuration(5000).setListener(null)
                startLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
            }
        }
    }

    /**
     * Hides the overlay at once, with no fade, whether or not it was showing.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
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
        when (resultCode) {
            // For result codes 29, 30 and 31, a one-shot java.util.Timer created as a non-daemon
            // thread fires after 1000 ms and cancels itself so its thread ends. It then posts
            // getTimerTask back to the UI thread, because the listener callbacks touch views.
            29,
            30,
            31 ->
                java.util.Timer("pendingScheduleRefresh", false).let { timer ->
                    timer.schedule(1000) {
                        timer.cancel()
                        runOnUiThread {
                            relay?.getTimerTask(channel)
                        }
                    }
                }
            else -> {
                //check if adapter is empty
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    //close if no schedule were added
                    finish()
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
