/*
 * Shows the alarm schedule presets of one cloud camera and keeps them in step with the cloud.
 * onCreate reads the camera from the launching intent, sets up the list adapter and the time
 * preset view, then calls update(). update() fetches the camera's alarm settings on a worker
 * thread and stores the body in getCameraAlarmsSettingsResponse, and updateView() then draws that
 * stored list on the UI thread. Adding or editing a preset opens AlarmScheduleConfigActivity, and
 * result code 1 coming back triggers a fresh update(). Removing, copying and saving call the cloud
 * API inside doAsync and send view changes and error dialogs back through runOnUiThread.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.CopyCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetCameraAlarmsSettingsResponse
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudapi.json.UpdateCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.ScheduleAlarmAdapter
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.views.TimePresetItem
import com.zenlero.cloudmanager.views.TimePresetView
import org.jetbrains.anko.doAsync
import retrofit2.Response
import java.io.IOException

class AlarmScheduleListActivity: SwipeRightActivity() {

    val TAG: String = AlarmScheduleListActivity::class.qualifiedName!!

    /**
     * Camera whose schedules are shown; when it is null, every request built here falls back to
     * camera id 0L.
     */
    var cameraCloud: CameraCloud? = null
    /**
     * Last settings body stored by update(); save() sends it back whole, and handleRemoveError
     * trims its preset list. Both worker threads and the UI thread read it.
     */
    var getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse? = null
    private var scheduleAlarmAdapter: ScheduleAlarmAdapter? = null
    /**
     * Dismissed on every configuration change; may stay null.
     */
    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_schedule_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        intent?.let {
            cameraCloud = it.getSerializableExtra("cloud_camera_intent_name") as CameraCloud?
            title = if (it.hasExtra("title_intent_name")) {
                it.getStringExtra("title_intent_name")
            } else {
                cameraCloud?.camera_name ?: ""
            }
        }

        // Starts from an empty list so the view has content before the first response arrives.
        findViewById<TimePresetView>(R.id.time_preset_view).setTimePresetList(ArrayList<TimePresetItem>())

        // The item count changes with loads and removals, so the list is not declared fixed-size.
        findViewById<RecyclerView>(R.id.shedule_list).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.shedule_list).layoutManager = LinearLayoutManager(this)
        // Created empty; updateView() fills it once update() succeeds.
        scheduleAlarmAdapter = ScheduleAlarmAdapter(this, ArrayList())
        scheduleAlarmAdapter?.setOnScheduleAlarmClickedListener(object : ScheduleAlarmAdapter.OnScheduleAlarmClickedListener{
            // Opens the preset in edit mode with request code 1. When that screen returns result
            // code 1, onActivityResult reloads the list.
            override fun onMenuClicked(schedule: SchedulePreset) {
                Log.e(TAG, "Schedule clicked " + schedule)
                val intent = Intent(this@AlarmScheduleListActivity, AlarmScheduleConfigActivity::class.java)
                intent.putExtra("schedule_preset_intent_name", schedule)
                intent.putExtra("add_mode_intent_name", false)
                intent.putExtra("cloud_camera_id_intent_name", cameraCloud?.camera_id ?: 0L)
                startActivityForResult(intent, 1)
            }

            // Same edit flow as the menu action: preset, edit mode, camera id, request code 1.
            override fun onEditClicked(schedule: SchedulePreset) {
                Log.e(TAG, "Schedule clicked " + schedule)
                val intent = Intent(this@AlarmScheduleListActivity, AlarmScheduleConfigActivity::class.java)
                intent.putExtra("schedule_preset_intent_name", schedule)
                intent.putExtra("add_mode_intent_name", false)
                intent.putExtra("cloud_camera_id_intent_name", cameraCloud?.camera_id ?: 0L)
                startActivityForResult(intent, 1)
            }

            override fun onRemoveClicked(schedule: SchedulePreset) {
                // The delete call blocks, so it runs on a worker thread. An IOException shows the
                // generic error -1 and stops; any HTTP response goes to handleRemoveError.
                doAsync {
                    val result = try {
                        CloudApiManager.getInstance(this@AlarmScheduleListActivity).zenleroAPI.deleteAlarmSchedulerPreset(schedule).execute()
                    } catch (e: IOException) {
                        runOnUiThread {
                            showCloudError(this@AlarmScheduleListActivity, -1)
                        }
                        return@doAsync
                    }
                    handleRemoveError(result, schedule)
                }
            }
        })
        findViewById<RecyclerView>(R.id.shedule_list).adapter = scheduleAlarmAdapter

        // Add mode sends no preset extra, only the camera id.
        findViewById<FloatingActionButton>(R.id.fab_add_button).setOnClickListener {
            val intent = Intent(this, AlarmScheduleConfigActivity::class.java)
            intent.putExtra("add_mode_intent_name", true)
            intent.putExtra("cloud_camera_id_intent_name", cameraCloud?.camera_id ?: 0L)
            startActivityForResult(intent, 1)
        }

        findViewById<TimePresetView>(R.id.time_preset_view).setOnClickListener {
            // Tapping the time preset view behaves exactly like the add button.
            findViewById<FloatingActionButton>(R.id.fab_add_button).callOnClick()
        }

        // First load of the camera's settings.
        update()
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches on resultCode alone; requestCode is not consulted.
        when (resultCode) {
            1 -> {
                update()
            }
            // multiple device selection result: copy the alarm settings to the chosen cameras
            17 -> {
                // The selection arrives as a JSON string of CloudDevChannels, which Gson turns
                // back into a list.
                val devices = data?.getStringExtra("cloud_multiply_selection_result_intent_name") ?: ""
                val devChannelList: ArrayList<CloudDevChannels> = Gson().fromJson(devices, object : TypeToken<ArrayList<CloudDevChannels>>() {}.type)
                // An empty selection sends no request.
                if (devChannelList.isNotEmpty()) {
                    doAsync {
                        // Each selection is turned into a camera id by indexing its device's
                        // cameras with its channel. For example, channel 2 picks dev.cameras[2]
                        // and takes that entry's camera_id.
                        val channelIds = devChannelList.map { dev -> (dev.dev.cameras[dev.channel] as CameraCloud).camera_id }
                        val result = try {
                            // Copies from the current camera (0L if none) to every selected camera
                            // id.
                            CloudApiManager.getInstance(this@AlarmScheduleListActivity).zenleroAPI.copyCameraAlarmsSettings(CopyCameraAlarmsSettingsRequest(cameraCloud?.camera_id
                                ?: 0L, channelIds)).execute()
                        } catch (e: IOException) {
                            runOnUiThread {
                                showCloudError(this@AlarmScheduleListActivity, -1)
                            }
                            return@doAsync
                        }
                        // handleError reports any failure on the UI thread; success shows nothing.
                        handleError(result)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Drops any open dialog when the configuration changes.
        currentDialog?.dismiss()
    }

    /**
     * Reloads settings on a worker thread. An IOException, an HTTP failure or a null body each
     * show error -1. A body whose error_code is not SUCCESS shows that code, and a missing
     * error_code is treated as -1. Only SUCCESS redraws the views.
     */
    fun update() {
        doAsync {
            val response = try {
                CloudApiManager.getInstance(this@AlarmScheduleListActivity).zenleroAPI.getCameraAlarmsSettings(CameraIdRequest(cameraCloud?.camera_id ?: 0L)).execute()
            } catch (e: IOException) {
                runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
                return@doAsync
            }
            if(response.isSuccessful) {
                // Stored before error_code is checked, so a body carrying an error code still
                // becomes what save() later sends.
                getCameraAlarmsSettingsResponse = response.body()
                getCameraAlarmsSettingsResponse?.let {
                    val error = CloudError.getByValue(it.error_code ?: -1)
                    if (error == CloudError.SUCCESS) {
                        updateView()
                        Log.e(TAG, "Success!")
                    } else {
                        runOnUiThread {
                            showCloudError(this@AlarmScheduleListActivity, getCameraAlarmsSettingsResponse?.error_code ?: -1)
                        }
                    }
                } ?: runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
            } else {
                runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
            }
        }
    }

    /**
     * Sends the stored settings for this camera back to the cloud. onSaveSuccess runs only on an
     * HTTP success with a non-null body whose error_code maps to SUCCESS; the default callback
     * does nothing.
     */
    fun save(onSaveSuccess: () -> Unit = {}) {
        doAsync {
            // Without a successful update() there are no settings to send, so the generic cloud
            // error is shown. onSaveSuccess runs on the worker thread, not on the UI thread.
            val settings = getCameraAlarmsSettingsResponse ?: run {
                runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
                return@doAsync
            }
            val response = try {
                CloudApiManager.getInstance(this@AlarmScheduleListActivity).zenleroAPI.updateCameraAlarmsSettings(UpdateCameraAlarmsSettingsRequest(settings, cameraCloud?.camera_id ?: 0L)).execute()
            } catch (e: IOException) {
                runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
                return@doAsync
            }
            if (response.isSuccessful) {
                response.body()?.let {
                    val error = CloudError.getByValue(it.error_code)
                    if (error == CloudError.SUCCESS) {
                        Log.e(TAG, "Success!")
                        onSaveSuccess.invoke()
                    } else {
                        runOnUiThread {
                            // Shows the server's own error code instead of the generic -1.
                            showCloudError(this@AlarmScheduleListActivity, it.error_code)
                        }
                    }
                } ?: runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
            } else {
                runOnUiThread {
                    showCloudError(this@AlarmScheduleListActivity, -1)
                }
            }
        }
    }

    /**
     * Switches to the UI thread itself, so worker threads in update() can call it directly.
     */
    fun updateView() {
        runOnUiThread {
            // Each preset becomes TimePresetItem(shift_start, shift_end, days); a null preset list
            // draws as empty.
            findViewById<TimePresetView>(R.id.time_preset_view).setTimePresetList(getCameraAlarmsSettingsResponse?.schedule_presets?.map { item: SchedulePreset -> TimePresetItem(item.shift_start, item.shift_end, item.days) } ?: ArrayList())
            scheduleAlarmAdapter?.setList(getCameraAlarmsSettingsResponse?.schedule_presets ?: ArrayList())
            // With 0 presets the list block is GONE and the empty block VISIBLE; with 1 or more it
            // is the reverse.
            findViewById<LinearLayout>(R.id.schedule_list_block).visibility = if ((scheduleAlarmAdapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE
            // The empty block always takes the opposite of the list block's visibility.
            findViewById<RelativeLayout>(R.id.empty_list_block).visibility = if (findViewById<LinearLayout>(R.id.schedule_list_block).visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shared result handler for the copy request; it runs on the UI thread and shows a dialog only
     * on failure.
     */
    fun handleError(result: Response<ErrorResponse>) {
        runOnUiThread {
            // Re-enables the add button before the result is checked, whether or not the request
            // succeeded.
            findViewById<FloatingActionButton>(R.id.fab_add_button).isEnabled = true
            if (result.isSuccessful) {
                result.body()?.let {
                    val errorCode = CloudError.getByValue(it.error_code)
                    when (errorCode) {
                        CloudError.SUCCESS -> {
                        }
                        else -> {
                            showCloudError(this@AlarmScheduleListActivity, it.error_code)
                        }
                    }
                } ?: showCloudError(this@AlarmScheduleListActivity, -1)
            } else {
                showCloudError(this@AlarmScheduleListActivity, -1)
            }
        }
    }

    /**
     * Applies a successful delete locally instead of reloading from the cloud.
     */
    fun handleRemoveError(result: Response<ErrorResponse>, schedulePreset: SchedulePreset) {
        runOnUiThread {
            findViewById<FloatingActionButton>(R.id.fab_add_button).isEnabled = true
            if (result.isSuccessful) {
                result.body()?.let {
                    val errorCode = CloudError.getByValue(it.error_code)
                    when (errorCode) {
                        CloudError.SUCCESS -> {
                            // Removes the preset from both the adapter and the stored list, so a
                            // later save() does not send it again. Both removals rely on
                            // SchedulePreset equality with the clicked item.
                            scheduleAlarmAdapter?.removeItem(schedulePreset)
                            getCameraAlarmsSettingsResponse?.schedule_presets?.remove(schedulePreset)
                            // Visibility is recomputed after the removal, so deleting the last
                            // preset shows the empty block.
                            findViewById<LinearLayout>(R.id.schedule_list_block).visibility = if ((scheduleAlarmAdapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE
                            findViewById<RelativeLayout>(R.id.empty_list_block).visibility = if (findViewById<LinearLayout>(R.id.schedule_list_block).visibility == View.VISIBLE) View.GONE else View.VISIBLE

                            // Redraws the time preset view from the trimmed stored list, keeping
                            // it in step with the adapter.
                            findViewById<TimePresetView>(R.id.time_preset_view).setTimePresetList(getCameraAlarmsSettingsResponse?.schedule_presets?.map { item: SchedulePreset -> TimePresetItem(item.shift_start, item.shift_end, item.days) } ?: ArrayList())
                        }
                        else -> {
                            // Any non-SUCCESS code leaves the list unchanged and shows that code.
                            showCloudError(this@AlarmScheduleListActivity, it.error_code)
                        }
                    }
                } ?: showCloudError(this@AlarmScheduleListActivity, -1)
            } else {
                showCloudError(this@AlarmScheduleListActivity, -1)
            }
        }
    }
}
