/*
 * Shows a curtain device's scheduled timers in a list, lets the user switch them on or off or
 * remove them, and opens AddEditCurtainScheduleActivity to add or edit one. onCreate builds the
 * curtain from the device id extra, connects the adapter's click callbacks to the curtain's timer
 * calls, and sets a listener whose callbacks feed results back into the adapter. Data moves in a
 * loop: getTimerTask fills the list through onCurtainTaskReceived, and removals and status changes
 * return through onCurtainTaskRemoved and onCurtainTaskUpdated. Coming back from the editor with
 * certain result codes starts a delayed reload. An empty list reopens the editor automatically.
 */
package com.zenlero.cloudmanager.myers.schedule

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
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
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaCurtain
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.utils.TuyaManager
import com.tuya.smart.sdk.bean.Timer
import java.util.ArrayList
import java.util.TimerTask

class CurtainScheduleActivity : SwipeRightActivity() {
    private val TAG = CurtainScheduleActivity::class.qualifiedName

    /**
     * Stays null when there is no intent; every use goes through a safe call, so timer actions are
     * then skipped without error.
     */
    var curtain: DeviceZigbeeTuyaCurtain? = null
    var tuyaScheduleAdapter: TuyaScheduleAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curtain_schedule)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val appSettings = AppSettings.getInstance(this)

        //Create Tuya Curtain Device
        val devId: String
        if (intent != null) {
            // A missing extra becomes an empty id, and a missing current home becomes home id 0;
            // the curtain is still built with these values.
            devId = intent.getStringExtra("tuya_device_id_intent_name") ?: ""
            curtain = DeviceZigbeeTuyaCurtain(this, appSettings.currentHome?.homeId ?: 0, devId)
        }

        val recyclerview = findViewById<RecyclerView>(R.id.schedule_list)
        recyclerview.setHasFixedSize(false)
        recyclerview.layoutManager = LinearLayoutManager(this)
        tuyaScheduleAdapter = TuyaScheduleAdapter(this, arrayListOf())
        tuyaScheduleAdapter?.setOnScheduleAlarmClickedListener(object :
            TuyaScheduleAdapter.OnTuyaScheduleAlarmClickedListener {

            override fun onEditClicked(schedule: Timer) {
                //Show add/edit schedule
                val intent = Intent(this@CurtainScheduleActivity, AddEditCurtainScheduleActivity::class.java)
                intent.putExtra("tuya_device_id_intent_name", curtain?.id)
                // The timer is passed as a JSON string built with an explicit Timer type, unlike
                // addSchedule, which sends only the device id.
                intent.putExtra("tuya_schedule_intent_name", Gson().toJson(schedule, object: TypeToken<Timer>() {}.type))
                startActivityForResult(intent, 1)
            }

            override fun onMenuClicked(schedule: Timer) {
                //Show edit or delete
                val intent = Intent(this@CurtainScheduleActivity, AddEditCurtainScheduleActivity::class.java)
                intent.putExtra("tuya_device_id_intent_name", curtain?.id)
                intent.putExtra("tuya_schedule_intent_name", Gson().toJson(schedule, object: TypeToken<Timer>() {}.type))
                startActivityForResult(intent, 1)
            }

            // Only sends the request; the row leaves the list later, in onCurtainTaskRemoved.
            override fun onRemoveClicked(schedule: Timer) {
                //Remove schedule
                curtain?.removeTimerTask(schedule)
            }

            // The switch state maps to status 1 or 0 and changes the passed Timer in place before
            // it is sent; the row is redrawn when onCurtainTaskUpdated arrives.
            override fun onStatusUpdateClicked(schedule: Timer, isActive: Boolean) {
                //Apply the chosen status and send the update to the device
                schedule.status = if (isActive) 1  else 0
                curtain?.updateTimerTask(schedule)
            }

        })
        findViewById<RecyclerView>(R.id.schedule_list).adapter = tuyaScheduleAdapter

        curtain?.tuyaSmartCurtainListener = object : DeviceZigbeeTuyaCurtain.TuyaSmartCurtainListener {
            override fun onCurtainTaskReceived(tasks: ArrayList<Timer>) {
                // Stops the pull-to-refresh spinner whether the load came from a swipe or from
                // onCreate; the nullable lookup also copes with a missing view.
                findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.let { it.isRefreshing = false }

                tuyaScheduleAdapter?.setList(tasks)

                // A device with no timers opens the editor straight away, so each reload of an
                // empty list launches it again.
                if (tasks.isEmpty()) {
                    //There are no tasks. start add task
                    addSchedule()
                }
            }

            override fun onError(error: String, msg: String) {
                // The error and msg arguments are not shown; the user always sees the generic
                // unknown-error code.
                showCloudError(this@CurtainScheduleActivity, CloudError.UNKNOWN.errorCode)
                findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh_layout)?.let { it.isRefreshing = false }
            }

            override fun onCurtainTaskRemoved(task: Timer) {
                tuyaScheduleAdapter?.removeItem(task)
                // Checked after the removal, so deleting the only timer leaves itemCount at 0 and
                // opens the editor. A null adapter gives null, which never equals 0.
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    //There are no alarms, start add alarm
                    addSchedule()
                }
            }

            override fun onCurtainTaskUpdated(task: Timer) {
                tuyaScheduleAdapter?.updateItem(task)
            }

        }

        // The title is the first element of the pair derived from the device name; a null curtain
        // looks up an empty id.
        title = TuyaManager.getNameAndMinimizedState(TuyaManager(this).getDevName(curtain?.id ?: "")).first

        // Results reach the screen only through the listener set above, which is why this first
        // load comes after that assignment.
        curtain?.getTimerTask()

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            addSchedule()
        }

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let {
            it.setOnRefreshListener {
                curtain?.getTimerTask()
            }
            it.setColorSchemeResources(R.color.drawable_default_color, R.color.drawable_default_color, R.color.drawable_default_color, R.color.drawable_default_color)
        }
    }

    fun addSchedule() {
        val intent = Intent(this, AddEditCurtainScheduleActivity::class.java)
        intent.putExtra("tuya_device_id_intent_name", curtain?.id)
        // Every launch of the editor uses request code 1, and onActivityResult looks only at
        // resultCode.
        startActivityForResult(intent, 1)
    }

    override fun onSwipedRight() {
        finish()
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)

            // The GONE check turns repeated calls into no-ops while the overlay is visible. The
            // empty click listener absorbs taps meant for views underneath, and the frame fades
            // from alpha 0 to 1 over 5000 ms.
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {}
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE

                findViewById<FrameLayout>(R.id.loading_frame).animate()
                    .alpha(1f)
                    .setDuration(5000)
                    .setListener(null)

                (findViewById<ImageView>(R.id.loading_image)).let {
                    startLoadingAnimation(it)
                }
            }
        }
    }

    /**
     * Hides the overlay at once, with no fade. It posts to the UI thread, so it can be called from
     * background threads.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            (findViewById<ImageView>(R.id.loading_image)).let {
                stopLoadingAnimation(it)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            //for up
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Result codes 29, 30 and 31 schedule a reload after 1000 ms on a non-daemon timer
            // thread. The task cancels its own timer so that thread finishes after one run, and it
            // posts getTimerTask back to the UI thread.
            29, 30, 31 -> {
                //Wait for 1 second before we refresh
                val refreshTimer = java.util.Timer("pendingScheduleRefresh", false)
                refreshTimer.schedule(object :TimerTask() {
                    override fun run() {
                        refreshTimer.cancel()
                        //Used for UI elements
                        runOnUiThread {
                            curtain?.getTimerTask()
                        }
                    }
                    //1 секунда
                }, 1000)
            }
            else -> {
                // Any other result closes this screen if the list is empty, for example when the
                // user backs out of the auto-opened editor with zero timers.
                if (tuyaScheduleAdapter?.itemCount == 0) {
                    finish()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
