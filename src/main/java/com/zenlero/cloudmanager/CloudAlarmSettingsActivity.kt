/*
 * Shows and edits the alarm settings of one cloud camera: arming, notification frequency, motion
 * sensitivity and schedule presets, plus copying those settings to other cameras. onCreate wires
 * the views and calls update(), which fetches the settings on a worker thread into
 * getCameraAlarmsSettingsResponse; updateView() then pushes that cached object into the views on
 * the UI thread. Each edit changes the cached object in place, and save() sends the whole object
 * back, so edits only take effect after a successful load. Child screens are all started with
 * request code 1, and onActivityResult branches on their result code: 1 reloads and 17 copies the
 * settings. Network failures, HTTP failures, empty bodies and non-success error codes all end in
 * showCloudError on the UI thread, with -1 for failures that carry no server code.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.utils.setDialogWidth
import org.jetbrains.anko.doAsync
import retrofit2.Response
import java.io.IOException

class CloudAlarmSettingsActivity : SwipeRightActivity() {
    /**
     * Read from the "cloud_camera_intent_name" extra in onCreate; while it is null, every request
     * in this class uses camera id 0.
     */
    var cameraCloud: CameraCloud? = null

    /**
     * Holds the frequency dialog while it is shown; the dialog's dismiss listener clears it, and
     * onConfigurationChanged dismisses it.
     */
    var currentDialog: Dialog? = null

    /**
     * Stays null until the first update() response with a body. It is assigned on a worker thread
     * and read on the UI thread, and the toggle, the seek bar and save() do nothing while it is
     * null.
     */
    var getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse? = null

    /**
     * Created in onCreate with an empty list; updateView replaces its list and handleRemoveError
     * removes single presets from it.
     */
    private var scheduleAlarmAdapter: ScheduleAlarmAdapter? = null

    /**
     * Menu and edit clicks both open the schedule editor in edit mode, and remove deletes the
     * preset on the server.
     */
    private val onScheduleAlarmClickedListener =
        object : ScheduleAlarmAdapter.OnScheduleAlarmClickedListener {
            override fun onMenuClicked(schedule: SchedulePreset) {
                Log.e(TAG, "Schedule clicked $schedule")
                // Starts the editor with request code 1, so a result code of 1 from it reloads the
                // settings through onActivityResult.
                val intent = Intent(this@CloudAlarmSettingsActivity, AlarmScheduleConfigActivity::class.java)
                intent.putExtra("schedule_preset_intent_name", schedule)
                intent.putExtra("add_mode_intent_name", false)
                intent.putExtra("cloud_camera_id_intent_name", cameraCloud?.camera_id ?: 0L)
                startActivityForResult(intent, 1)
            }

            override fun onEditClicked(schedule: SchedulePreset) {
                Log.e(TAG, "Schedule clicked $schedule")
                val intent = Intent(this@CloudAlarmSettingsActivity, AlarmScheduleConfigActivity::class.java)
                intent.putExtra("schedule_preset_intent_name", schedule)
                intent.putExtra("add_mode_intent_name", false)
                intent.putExtra("cloud_camera_id_intent_name", cameraCloud?.camera_id ?: 0L)
                startActivityForResult(intent, 1)
            }

            override fun onRemoveClicked(schedule: SchedulePreset) {
                // Runs off the main thread because execute() blocks. An IOException shows error -1
                // and stops; any other response goes to handleRemoveError, which updates the list
                // only when the server reports success.
                doAsync {
                    val response = try {
                        CloudApiManager.getInstance(this@CloudAlarmSettingsActivity).zenleroAPI.deleteAlarmSchedulerPreset(
                            schedule
                        ).execute()
                    } catch (e: IOException) {
                        runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                        return@doAsync
                    }
                    handleRemoveError(response, schedule)
                }
            }
        }

    val TAG = CloudAlarmSettingsActivity::class.qualifiedName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_alarm_settings)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            // Yields null when the extra is missing; the cast to CameraCloud? keeps that null
            // instead of failing.
            cameraCloud = intent.getSerializableExtra("cloud_camera_intent_name") as CameraCloud?

            title = if (intent.hasExtra("title_intent_name")) intent.getStringExtra("title_intent_name") else (cameraCloud?.camera_name
                ?: "")
        }

        // Starts empty; the real presets arrive through updateView after the first load.
        scheduleAlarmAdapter = ScheduleAlarmAdapter(this, ArrayList())
        scheduleAlarmAdapter?.setOnScheduleAlarmClickedListener(onScheduleAlarmClickedListener)

        findViewById<RelativeLayout>(R.id.notification_frequency_block).setOnClickListener {
            askUserNotificationFrequency()
        }

        // Flips the switch and copies its new state into the cached settings, and ignores taps
        // until a load has filled the cache.
        findViewById<RelativeLayout>(R.id.alarms_switcher_block).setOnClickListener {
            val alarmsSettings = getCameraAlarmsSettingsResponse ?: return@setOnClickListener
            findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked =
                !findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked
            alarmsSettings.is_armed = findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked

            var needAddSchedule = false

            // Reads the value set just above, so this branch runs only when arming. If no
            // notification setting has email or push on, push is turned on for all of them; for
            // example, two settings with both flags false both get push = true.
            if (getCameraAlarmsSettingsResponse?.is_armed == true) {
                val invalidAlarmSettings =
                    alarmsSettings.notification_settings.filter { it.email || it.push }
                if (invalidAlarmSettings.isEmpty()) {
                    alarmsSettings.notification_settings.forEach { it.push = true }
                }

                // With no schedules, a default preset is added first, then the settings are saved
                // and reloaded. The callback runs on the addDefaultSchedule worker thread, which
                // is fine because save starts its own doAsync.
                if (alarmsSettings.schedule_presets.isEmpty()) {
                    needAddSchedule = true
                    addDefaultSchedule { errorCode ->
                        if (errorCode == CloudError.SUCCESS.errorCode) {
                            save {
                                update()
                            }
                        } else {
                            runOnUiThread {
                                showCloudError(this@CloudAlarmSettingsActivity, errorCode)
                            }
                        }
                    }
                }

            }
            // Covers disarming and arming with schedules already present; needAddSchedule keeps
            // the path above from saving a second time.
            if (!needAddSchedule) {
                save {
                    update()
                }
            }
        }

        findViewById<ImageButton>(R.id.copy_button).setOnClickListener {
            val intent = Intent(this, ChooseMultiplyCloudCamerasActivity::class.java)
            intent.putExtra(
                "title_intent_name",
                getString(R.string.devices_settings_alarms_copy_alarm_settings)
            )
            // The filter is passed as a JSON array of SDK type values; the picker's selection
            // comes back with result code 17.
            intent.putExtra(
                "filtered_udid_list_intent_name", Gson().toJson(
                    listOf(
                        SdkType.FUN.type,
                        SdkType.RS.type
                    )
                )
            )
            startActivityForResult(intent, 1)
        }
        // The schedule list screen can change presets on the server, and its result code 1 reloads
        // them here.
        findViewById<RelativeLayout>(R.id.notification_alarm_schedule_block).setOnClickListener {
            val intent = Intent(this, AlarmScheduleListActivity::class.java)
            intent.putExtra("cloud_camera_intent_name", cameraCloud)
            startActivityForResult(intent, 1)
        }
        findViewById<RelativeLayout>(R.id.notification_alarm_schedule_events).setOnClickListener {
            val intent = Intent(this, AlarmEventListActivity::class.java)
            intent.putExtra("cloud_camera_intent_name", cameraCloud)
            startActivityForResult(intent, 1)
        }

        findViewById<SeekBar>(R.id.motion_sensitivity).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Updates only the label during a drag; the value is stored and sent in
            // onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.motion_sensitivity_text).text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // Saving only when the touch ends means a whole drag sends one request. The percent is
            // stored as a Long in the cached settings.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                getCameraAlarmsSettingsResponse?.motion_sensitivity = findViewById<SeekBar>(R.id.motion_sensitivity).progress.toLong();

                save()
            }
        })

        // Loads the settings once on creation; all later reloads come from save callbacks and
        // result code 1.
        update()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Branches on resultCode, not requestCode, because every screen here is started with
        // request code 1.
        when (resultCode) {
            1 -> {
                update()
            }

            17 -> {
                val devices =
                    data?.getStringExtra("cloud_multiply_selection_result_intent_name")
                        ?: ""

                // The selection arrives as a JSON list of device and channel pairs.
                val cloudDevices = Gson().fromJson<ArrayList<CloudDevChannels>>(
                    devices,
                    object : TypeToken<ArrayList<CloudDevChannels?>?>() {}.type
                )

                // Makes no request when nothing was selected.
                if (cloudDevices.isNotEmpty()) {
                    doAsync {
                        val response = try {
                            CloudApiManager.getInstance(this@CloudAlarmSettingsActivity).zenleroAPI.copyCameraAlarmsSettings(
                                CopyCameraAlarmsSettingsRequest(
                                    source_camera_id = cameraCloud?.camera_id ?: 0,
                                    destination_cameras_ids = cloudDevices.map { (it.dev.cameras[it.channel] as CameraCloud).camera_id }
                                )
                            ).execute()
                        } catch (e: IOException) {
                            runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                            return@doAsync
                        }
                        // handleError only reports failures; the local settings are left as they
                        // are after a copy.
                        handleError(response)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * Fetches the settings, caches the body and refreshes the views. An IOException, a non-2xx
     * status, an empty body or a non-success error code each show an error instead.
     */
    fun update() {
        doAsync {
            val response = try {
                CloudApiManager.getInstance(this@CloudAlarmSettingsActivity).zenleroAPI.getCameraAlarmsSettings(
                    CameraIdRequest(camera_id = cameraCloud?.camera_id ?: 0)
                ).execute()
            } catch (e: IOException) {
                runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                return@doAsync
            }

            if (response.isSuccessful) {
                // The body is cached before its error code is checked, so a non-success response
                // also replaces the earlier settings.
                getCameraAlarmsSettingsResponse = response.body()

                if (getCameraAlarmsSettingsResponse != null) {
                    // A missing error_code is treated as -1 and so follows the error branch.
                    when (CloudError.getByValue(getCameraAlarmsSettingsResponse?.error_code ?: -1)) {
                        CloudError.SUCCESS -> {
                            updateView()

                            Log.e(TAG, "Success!")
                        }
                        else -> {
                            runOnUiThread {
                                showCloudError(
                                    this@CloudAlarmSettingsActivity,
                                    getCameraAlarmsSettingsResponse?.error_code ?: -1
                                )
                            }
                        }
                    }
                } else {
                    runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                }
            } else {
                runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
            }
        }
    }

    /**
     * This sends the whole cached settings object. It requires update() to have loaded it, and
     * nothing is sent otherwise. onSaveSuccess runs on the worker thread, not the UI thread.
     */
    fun save(onSaveSuccess: () -> Unit = {}) {
        val settings = getCameraAlarmsSettingsResponse ?: return
        doAsync {
            val response = try {
                // Sends the cached object together with the camera id; save has no separate
                // request per field.
                CloudApiManager.getInstance(this@CloudAlarmSettingsActivity).zenleroAPI.updateCameraAlarmsSettings(
                    UpdateCameraAlarmsSettingsRequest(
                        response = settings,
                        cameraID = cameraCloud?.camera_id ?: 0
                    )
                ).execute()
            } catch (e: IOException) {
                runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                return@doAsync
            }

            if (response.isSuccessful) {
                val updateResponse = response.body()

                if (updateResponse != null) {
                    // onSaveSuccess runs only on a SUCCESS error code; every other outcome shows
                    // an error and skips it, so callers that chain update() do not reload after a
                    // failed save.
                    when (CloudError.getByValue(updateResponse.error_code)) {
                        CloudError.SUCCESS -> {
                            Log.e(TAG, "Success!")

                            onSaveSuccess()
                        }
                        else -> {
                            runOnUiThread {
                                showCloudError(
                                    this@CloudAlarmSettingsActivity,
                                    updateResponse.error_code
                                )
                            }
                        }
                    }
                } else {
                    runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
                }
            } else {
                runOnUiThread { showCloudError(this@CloudAlarmSettingsActivity, -1) }
            }
        }
    }

    /**
     * Posts to the UI thread because update() calls this from its worker thread.
     */
    fun updateView() {
        runOnUiThread {
            scheduleAlarmAdapter?.setList(getCameraAlarmsSettingsResponse?.schedule_presets ?: ArrayList())
            findViewById<SwitchCompat>(R.id.alarms_switcher).isChecked =
                getCameraAlarmsSettingsResponse?.is_armed ?: false
            // Frequencies of 1, 3, 5 and 15 minutes map to their labels; any other value, or no
            // settings, shows the 1-minute label.
            findViewById<TextView>(R.id.notification_frequency).setText(
                when (getCameraAlarmsSettingsResponse?.notification_frequency) {
                    1 -> R.string.gui_elements_playback_archive_duration_1_min
                    3 -> R.string.gui_elements_playback_archive_duration_3_min
                    5 -> R.string.gui_elements_playback_archive_duration_5_min
                    15 -> R.string.gui_elements_playback_archive_duration_15_min
                    else -> R.string.gui_elements_playback_archive_duration_1_min
                }
            )
            // Falls back to 50 when no settings are cached.
            findViewById<SeekBar>(R.id.motion_sensitivity).progress =
                getCameraAlarmsSettingsResponse?.motion_sensitivity?.toInt() ?: 50
        }
    }

    /**
     * Builds the frequency picker, marks the cached value and saves the chosen value on confirm.
     */
    private fun askUserNotificationFrequency() {
        runOnUiThread {
            val dialog = Dialog(this)
            val inflater =
                getLayoutInflater()

            val notificationFrequency = getCameraAlarmsSettingsResponse?.notification_frequency

            val dialogView = inflater.inflate(
                R.layout.choose_notification_frequency_dialog,
                null
            )

            val radioGroup = dialogView.findViewById<RadioGroup>(R.id.radio_button)

            // Marks the button for the cached frequency; null or any value outside 1, 3, 5 and 15
            // marks opt1.
            radioGroup.findViewById<RadioButton>(
                when (notificationFrequency) {
                    1 -> R.id.opt1
                    3 -> R.id.opt2
                    5 -> R.id.opt3
                    15 -> R.id.opt4
                    else -> R.id.opt1
                }
            ).isChecked = true

            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                val checkedRadioId: Int = radioGroup.checkedRadioButtonId

                // Maps the checked button back to minutes; if no button id matches, 15 is used,
                // for example when nothing is checked.
                val notificationFrequencyMins: Int = when (checkedRadioId) {
                    R.id.opt1 -> 1
                    R.id.opt2 -> 3
                    R.id.opt3 -> 5
                    R.id.opt4 -> 15
                    else -> 15
                }

                // When nothing is cached, the new value is dropped and the save() below does
                // nothing, but the label on screen still changes.
                getCameraAlarmsSettingsResponse?.notification_frequency = notificationFrequencyMins

                val child = radioGroup
                    .findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
                // The label text is taken from the checked radio button and not looked up again
                // from string resources.
                findViewById<TextView>(R.id.notification_frequency).text = child.text

                dialog.dismiss()

                save()
            }
            dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                dialog.dismiss()
            }
            // Clearing the field on dismiss keeps onConfigurationChanged from dismissing a dialog
            // that is already gone.
            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(dialogView)
            // Sets the dialog width to 320 through the shared helper before the dialog is shown.
            setDialogWidth(this@CloudAlarmSettingsActivity, dialog, 320.toFloat())
            dialog.show()
            currentDialog = dialog
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Closes the frequency dialog on a configuration change.
        currentDialog?.dismiss()
    }

    /**
     * Handles the copy response on the UI thread: it re-enables the schedule block, then shows an
     * error for any outcome other than a body with a SUCCESS code.
     */
    fun handleError(result: Response<ErrorResponse>) {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.notification_alarm_schedule_block).isEnabled =
                true;

            if (result.isSuccessful) {

                val updateResponse = result.body()

                if (updateResponse != null) {
                    when (CloudError.getByValue(updateResponse.error_code)) {
                        CloudError.SUCCESS -> {

                            return@runOnUiThread
                        }
                        else -> {
                            showCloudError(
                                this@CloudAlarmSettingsActivity,
                                updateResponse.error_code
                            )

                            return@runOnUiThread
                        }
                    }
                } else {
                    showCloudError(this@CloudAlarmSettingsActivity, -1)

                    return@runOnUiThread
                }
            } else {
                showCloudError(this@CloudAlarmSettingsActivity, -1)

                return@runOnUiThread
            }
        }
    }

    /**
     * Handles a delete response on the UI thread the same way as handleError, but on success it
     * also removes the preset locally.
     */
    fun handleRemoveError(result: Response<ErrorResponse>, schedulePreset: SchedulePreset) {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.notification_alarm_schedule_block).isEnabled =
                true;

            if (result.isSuccessful) {

                val updateResponse = result.body()

                if (updateResponse != null) {
                    when (CloudError.getByValue(updateResponse.error_code)) {
                        CloudError.SUCCESS -> {
                            // Removes the preset from both the adapter and the cached settings, so
                            // the list and the next save() match the server without a reload.
                            scheduleAlarmAdapter?.removeItem(schedulePreset)
                            getCameraAlarmsSettingsResponse?.schedule_presets?.remove(schedulePreset)
                            return@runOnUiThread
                        }
                        else -> {
                            showCloudError(
                                this@CloudAlarmSettingsActivity,
                                updateResponse.error_code
                            )

                            return@runOnUiThread
                        }
                    }
                } else {
                    showCloudError(this@CloudAlarmSettingsActivity, -1)

                    return@runOnUiThread
                }
            } else {
                showCloudError(this@CloudAlarmSettingsActivity, -1)

                return@runOnUiThread
            }
        }
    }

    /**
     * Creates an empty preset for this camera on the server. The callback gets the server error
     * code when a body arrives and -1 for a non-2xx status or an empty body; it runs on the worker
     * thread, so the caller must post any UI work itself.
     */
    fun addDefaultSchedule(onSuccess: (errorCode: Int) -> Unit) {
        doAsync {
            val response = CloudApiManager.getInstance(this@CloudAlarmSettingsActivity)

            val schedulePreset = SchedulePreset()

            schedulePreset.camera_id = cameraCloud?.camera_id ?: 0

            val result =
                response.zenleroAPI.addAlarmSchedulerPreset(schedulePreset).execute()

            if (result.isSuccessful) {
                val addPresetResult =
                    result.body()

                if (addPresetResult != null) {
                    // Both branches pass the code unchanged; the caller decides by comparing it
                    // with CloudError.SUCCESS.errorCode.
                    when (CloudError.getByValue(addPresetResult.error_code)) {
                        CloudError.SUCCESS -> {

                            onSuccess(addPresetResult.error_code)
                        }
                        else -> {
                            onSuccess(addPresetResult.error_code)
                        }
                    }
                } else {
                    onSuccess(-1)
                }
            } else {
                onSuccess(-1)
            }
        }
    }
}
