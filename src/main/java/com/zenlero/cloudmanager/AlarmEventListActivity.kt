/*
 * Shows one camera's alarm notification settings as a list of per-event email and push toggles,
 * and writes every change back to the cloud API. onCreate reads the camera from the intent, wires
 * the list adapter and the two "select all" buttons, then calls update. update fetches the
 * settings on a background thread into getCameraAlarmsSettingsResponse, and updateView turns them
 * into sorted list items on the UI thread. Row toggles and the all-buttons change that same
 * response object in place and then call save, which posts the whole object back. Network
 * failures, unsuccessful responses, empty bodies and non-success error codes are reported through
 * showCloudError.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetCameraAlarmsSettingsResponse
import com.zenlero.cloudapi.json.UpdateCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.ChooseAlarmEventsAdapter
import com.zenlero.cloudmanager.adapters.ChooseAlarmEventsItem
import com.zenlero.cloudmanager.utils.getTranslationByStringID
import org.jetbrains.anko.doAsync
import retrofit2.Response
import java.io.IOException
import java.util.Locale

class AlarmEventListActivity : SwipeRightActivity() {
    private val TAG = AlarmEventListActivity::class.qualifiedName

    /**
     * The in-memory settings shared by the toggles, updateView and save. It is null until update
     * gets a successful HTTP response, and save refuses to send while it is null.
     */
    var getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse? = null
    /**
     * Dismissed on any configuration change, so a dialog kept here does not survive a rotation.
     */
    var currentDialog: Dialog? = null

    private var chooseAlarmEventsAdapter: ChooseAlarmEventsAdapter? = null

    var cameraCloud: CameraCloud? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_event_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        if (intent != null) {
            // If this extra is missing, cameraCloud stays null and every request falls back to
            // camera_id 0.
            cameraCloud = intent.getSerializableExtra("cloud_camera_intent_name") as CameraCloud?

            title = if (intent.hasExtra("title_intent_name")) {
                intent.getStringExtra("title_intent_name")
            } else {
                cameraCloud?.camera_name ?: ""
            }
        }

        findViewById<RecyclerView>(R.id.alarm_event_list).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.alarm_event_list).layoutManager = LinearLayoutManager(this)

        chooseAlarmEventsAdapter = ChooseAlarmEventsAdapter(this, arrayListOf())
        // Copies a row's email and push flags into the setting with the same event type id, then
        // recomputes both all-buttons. A button is selected only when no setting has that flag
        // off, so an empty list selects both. For example, email flags true, true, false leave
        // email_all unselected.
        chooseAlarmEventsAdapter?.onMenuClicked = {
            getCameraAlarmsSettingsResponse?.notification_settings?.firstOrNull {n ->
                n.camera_event_type_id == it.cloudTypeID
            }?.let { n ->
                n.email = it.email
                n.push = it.push
            }

            findViewById<AppCompatImageView>(R.id.email_all_btn).isSelected =  getCameraAlarmsSettingsResponse?.notification_settings?.firstOrNull {
                !it.email
            } == null
            findViewById<AppCompatImageView>(R.id.push_all_btn).isSelected =  getCameraAlarmsSettingsResponse?.notification_settings?.firstOrNull {
                !it.push
            } == null

            save()
        }

        findViewById<RecyclerView>(R.id.alarm_event_list).adapter = chooseAlarmEventsAdapter

        findViewById<AppCompatImageView>(R.id.push_all_btn).setOnClickListener {
            // The button state is flipped first, and that new state is then pushed to every
            // setting and every adapter row, so the model, the list and the button agree before
            // saving.
            findViewById<AppCompatImageView>(R.id.push_all_btn)
                .isSelected = !findViewById<AppCompatImageView>(R.id.push_all_btn).isSelected

            getCameraAlarmsSettingsResponse?.notification_settings?.let {
                for (n in it) {
                    n.push = findViewById<AppCompatImageView>(R.id.push_all_btn).isSelected
                }
            }

            chooseAlarmEventsAdapter?.selectAllPush(findViewById<AppCompatImageView>(R.id.push_all_btn).isSelected)

            save()
        }

        findViewById<AppCompatImageView>(R.id.email_all_btn).setOnClickListener {
            // Mirrors the push button, but for the email flag.
            findViewById<AppCompatImageView>(R.id.email_all_btn)
                .isSelected = !findViewById<AppCompatImageView>(R.id.email_all_btn).isSelected

            getCameraAlarmsSettingsResponse?.notification_settings?.let {
                for (n in it) {
                    n.email = findViewById<AppCompatImageView>(R.id.email_all_btn).isSelected
                }
            }

            chooseAlarmEventsAdapter?.selectAllEmail(findViewById<AppCompatImageView>(R.id.email_all_btn).isSelected)


            save()
        }

        // Initial fetch; the list stays empty until it returns successfully.
        update()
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
        // Result code 1 is the same code this activity sets after a successful save, so a child
        // screen that saves triggers a refetch here; requestCode is not checked.
        when(resultCode) {
            1 -> update()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSwipedRight() {
        finish()
    }

    fun update() {
        // Runs on a background thread because execute() performs the HTTP call synchronously.
        doAsync {
            val result = try {
                CloudApiManager.getInstance(this@AlarmEventListActivity).zenleroAPI.getCameraAlarmsSettings(
                    CameraIdRequest(cameraCloud?.camera_id ?: 0)).execute()
            } catch (e: IOException) {
                runOnUiThread {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
                // Leaves only the background block; the error dialog has already been posted to
                // the UI thread.
                return@doAsync
            }

            if (result.isSuccessful) {
                // Stored before the error code is checked, so a body carrying an error code still
                // replaces the previous settings.
                getCameraAlarmsSettingsResponse = result.body()
                getCameraAlarmsSettingsResponse?.let {
                    // A missing error_code is looked up as -1.
                    var error = CloudError.getByValue(it.error_code ?: -1)
                    if (error == CloudError.SUCCESS) {
                        // updateView posts its own work to the UI thread, so calling it from here
                        // is allowed.
                        updateView()
                        Log.e(TAG, "Success!")
                    } else {
                        runOnUiThread {
                            showCloudError(this@AlarmEventListActivity, getCameraAlarmsSettingsResponse?.error_code ?: -1)
                        }
                    }
                } ?: run {
                    runOnUiThread {
                        showCloudError(this@AlarmEventListActivity, -1)
                    }
                }
            } else { //handle error
                runOnUiThread {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
            }
        }
    }

    /**
     * Sends the entire settings object, not only the changed entry. Every shown caller uses the
     * empty default for onSaveSuccess.
     */
    fun save(onSaveSuccess: () -> Unit = {}) {
        doAsync {
            // With no settings loaded yet, an error is shown and no request is made.
            val settings = getCameraAlarmsSettingsResponse ?: run {
                runOnUiThread {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
                return@doAsync
            }
            val result = try {
                CloudApiManager.getInstance(this@AlarmEventListActivity)
                    .zenleroAPI.updateCameraAlarmsSettings(
                        UpdateCameraAlarmsSettingsRequest(settings, cameraCloud?.camera_id ?: 0)
                    ).execute()
            } catch (e: IOException) {
                runOnUiThread {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
                return@doAsync
            }
            if (result.isSuccessful) {
                result.body()?.let {
                    var error = CloudError.getByValue(it.error_code)
                    if (error == CloudError.SUCCESS) {
                        Log.e(TAG, "Success!")
                        runOnUiThread {
                            // Marks this screen's result as 1, the code that onActivityResult
                            // treats as a signal to reload.
                            setResult(1)
                        }
                        // Invoked on the background thread, and possibly before the posted
                        // setResult has run.
                        onSaveSuccess()
                    } else {
                        runOnUiThread {
                            showCloudError(this@AlarmEventListActivity, it.error_code)
                        }
                    }
                } ?: run {
                    runOnUiThread {
                        showCloudError(this@AlarmEventListActivity, -1)
                    }
                }
            } else {
                runOnUiThread {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
            }
        }
    }


    fun updateView() {
        runOnUiThread {
            // Each label is looked up with the key "notifications_<lowercased type name>_title";
            // for example, type name "Motion" gives "notifications_motion_title". If no
            // translation is found, the raw name is used. Items are sorted by the displayed text,
            // so the order follows the translated labels.
            chooseAlarmEventsAdapter?.setList(
                getCameraAlarmsSettingsResponse?.notification_settings?.map {
                    ChooseAlarmEventsItem(
                        getTranslationByStringID(
                            this@AlarmEventListActivity,
                            "notifications_${it.camera_event_type_name.toLowerCase(
                                Locale.ROOT)}_title"
                        ) ?: it.camera_event_type_name,
                        it.email,
                        it.push,
                        it.camera_event_type_id
                    )
                }?.sortedWith { acc, next -> compareValues(acc.text, next.text) } ?: arrayListOf()
            )

            // Same rule as in the row callback: a button is selected only when no setting has that
            // flag off.
            findViewById<AppCompatImageView>(R.id.email_all_btn).isSelected =  getCameraAlarmsSettingsResponse?.notification_settings?.firstOrNull {
                !it.email
            } == null
            findViewById<AppCompatImageView>(R.id.push_all_btn).isSelected =  getCameraAlarmsSettingsResponse?.notification_settings?.firstOrNull {
                !it.push
            } == null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Prevents a dialog held in currentDialog from staying up across a layout change.
        currentDialog?.dismiss()
    }

    /**
     * Shows nothing when the body reports success. It shows the body's error code for any other
     * code, and -1 for an empty body or a failed HTTP status. It posts itself to the UI thread, so
     * it can be called from a background thread.
     */
    fun handleError(result: Response<ErrorResponse>) {
        runOnUiThread {
            if (result.isSuccessful) {
                result.body()?.let {errorResponse ->
                    if (CloudError.getByValue(errorResponse.error_code) != CloudError.SUCCESS)
                        showCloudError(this@AlarmEventListActivity, errorResponse.error_code)
                } ?: run {
                    showCloudError(this@AlarmEventListActivity, -1)
                }
            } else {
                showCloudError(this@AlarmEventListActivity, -1)
            }
        }
    }
}
