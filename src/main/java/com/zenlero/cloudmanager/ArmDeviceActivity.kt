/*
 * Lets the user arm or disarm the alarm of each camera on one device, shown as a list. onCreate
 * reads the device from the intent and fills the adapter with items that have no settings yet,
 * then getArmState loads each camera's alarm settings in the background and passes them to the
 * adapter on the UI thread. A tap changes is_armed in place on the item's settings object and save
 * sends that object, flipping is_armed back on any failure. Arming a camera with no schedule
 * presets first calls addDefaultSchedule, and save runs only after it reports success.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.GetCameraAlarmsSettingsResponse
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudapi.json.UpdateCameraAlarmsSettingsRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.ArmChannelsAdapter
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import kotlinx.android.synthetic.main.activity_arm_device.*
import org.jetbrains.anko.doAsync

class ArmDeviceActivity : SwipeRightActivity() {

    /**
     * Set only when an intent exists; if it is not set, reading it on the next use throws.
     */
    private lateinit var currentDev: CloudDeviceItem
    var armChannelsAdapter: ArmChannelsAdapter? = null

    private val TAG = ArmDeviceActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_arm_device)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            // The cast throws if the extra is absent or of another type, so the sender must put a
            // CloudDeviceItem under this exact key.
            val serializableExtra = intent.getSerializableExtra("curent_device_intent_name")
            currentDev = serializableExtra as CloudDeviceItem
        }

        val channelNames = currentDev.cameras.map { it.camera_name }

        channel_list.setHasFixedSize(false)
        channel_list.layoutManager = LinearLayoutManager(this)

        // Every item starts with null settings and is filled later by getArmState through
        // setAlarmSettings, matched on camera_id.
        armChannelsAdapter = ArmChannelsAdapter(this, currentDev.cameras.map { ArmChannelsAdapter.ArmChannelsItem(it.camera_name, it.camera_id, null) })

        armChannelsAdapter?.setOnChooseChannelClickedListener(object: ArmChannelsAdapter.OnArmChannelClickedListener {
            override fun onArmClicked(index: Int) {
                val channelItem = armChannelsAdapter?.getItem(index)
                channelItem?.let {
                    // This returns from onArmClicked itself, so taps are ignored until the
                    // camera's settings have loaded.
                    if (it.getCameraAlarmsSettingsResponse == null) return
                    var shoudWaitDefaultScheduleUpdate = false

                    // The !! throws if the server left is_armed null.
                    if (it.getCameraAlarmsSettingsResponse?.is_armed!!) {
                        // The new value is set before the request; save restores the old one if
                        // the request fails.
                        it.getCameraAlarmsSettingsResponse?.is_armed = false
                        save(it.cloudID, it.getCameraAlarmsSettingsResponse!!)
                    } else {
                        it.getCameraAlarmsSettingsResponse?.is_armed = true
                        //check for notifications
                        if (it.getCameraAlarmsSettingsResponse?.notification_settings!!.none {notifications -> notifications.email  || notifications.push}) {
                            for (e in it.getCameraAlarmsSettingsResponse?.notification_settings!!) {
                                e.push = true
                            }
                        }

                        // check for schedule
                        if (it.getCameraAlarmsSettingsResponse?.schedule_presets!!.isEmpty()) {
                            // The overlay is shown here because addDefaultSchedule does not show
                            // it itself.
                            startLoadingAnimation()
                            // add default schedule
                            addDefaultSchedule(it.cloudID) { error_code ->
                                runOnUiThread {
                                    if (error_code == CloudError.SUCCESS.errorCode) {
                                        save(it.cloudID, it.getCameraAlarmsSettingsResponse!!)
                                    } else {
                                        // If the schedule could not be added, the camera stays
                                        // disarmed locally and the overlay is hidden; save is not
                                        // called.
                                        it.getCameraAlarmsSettingsResponse?.is_armed = false
                                        showCloudError(this@ArmDeviceActivity, error_code)
                                        stopLoadingAnimation()
                                    }
                                }
                            }
                            // This flag stops the direct save below, because the save happens in
                            // the callback once the preset exists.
                            shoudWaitDefaultScheduleUpdate = true
                        }

                        if (!shoudWaitDefaultScheduleUpdate) {
                            it.getCameraAlarmsSettingsResponse?.is_armed = true
                            save(it.cloudID, it.getCameraAlarmsSettingsResponse!!)
                        }
                    }
                }
            }
        })

        channel_list.adapter = armChannelsAdapter

        getArmState()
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

    override fun onBackPressed() {
        closeActivity()
    }

    fun closeActivity() {
        finish()
    }

    fun startLoadingAnimation() {
        hideKeyboard(this)
        loading_frame.alpha = 0f
        // The empty listener takes the taps, so the views under the overlay can't be used while it
        // shows.
        loading_frame.setOnClickListener {}
        loading_frame.visibility = View.VISIBLE
        // The overlay fades in over 5000 ms but is hidden at once, with no fade, when work ends.
        loading_frame.animate()
                .alpha(1f)
                .setDuration(5000)
                .setListener(null)

        startLoadingAnimation(loading_image)
    }

    fun stopLoadingAnimation() {
        loading_frame.visibility = View.GONE

        stopLoadingAnimation(loading_image)
    }

    override fun onSwipedRight() {
        finish()
    }

    fun getArmState() {
        startLoadingAnimation()

        doAsync {
            // Requests run one after another, because execute blocks this thread. A failing camera
            // shows an error, and the loop goes on to the next one.
            currentDev.cameras.forEach { camera ->
               val response = try {
                   CloudApiManager.getInstance(this@ArmDeviceActivity).zenleroAPI
                           .getCameraAlarmsSettings(CameraIdRequest(camera.camera_id)).execute()
               } catch (e: Exception) {
                   // An exception is handled like an unsuccessful response: an error with code -1
                   // is shown.
                   null
               }
               if (response != null && response.isSuccessful) {
                   val cloudErrorResponse = response.body()
                   if (cloudErrorResponse != null) {
                       val cloudError = CloudError.getByValue(cloudErrorResponse.error_code)

                       if (cloudError == CloudError.SUCCESS) {
                           runOnUiThread {
                               armChannelsAdapter?.setAlarmSettings(camera.camera_id, cloudErrorResponse)
                           }
                       } else {
                           runOnUiThread {
                               showCloudError(this@ArmDeviceActivity, cloudErrorResponse.error_code)
                           }
                       }

                   } else {
                       runOnUiThread {
                           showCloudError(this@ArmDeviceActivity, -1)
                       }
                   }
               } else {
                   runOnUiThread {
                       showCloudError(this@ArmDeviceActivity, -1)
                   }
               }

            }

            // The overlay is hidden once, after all cameras have been tried, whatever their
            // results.
            runOnUiThread {
                stopLoadingAnimation()
            }
        }
    }

    /**
     * cloudID is the camera_id taken from the adapter item, and the settings object is the same
     * instance the adapter holds.
     */
    fun save(cloudID: Long, getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse) {
        startLoadingAnimation()

        doAsync {
            var response = try {
                CloudApiManager.getInstance(this@ArmDeviceActivity).zenleroAPI
                        .updateCameraAlarmsSettings(UpdateCameraAlarmsSettingsRequest(getCameraAlarmsSettingsResponse, cloudID)).execute()
            } catch (e: Exception) {
                null
            }
            // The result is handled on the UI thread, because the adapter and the is_armed
            // rollback touch state shared with the click handler.
            runOnUiThread {
                if (response != null && response.isSuccessful) {
                    val cloudErrorResponse = response.body()
                    if (cloudErrorResponse != null) {
                        val cloudError = CloudError.getByValue(cloudErrorResponse.error_code)

                        if (cloudError == CloudError.SUCCESS) {
                            armChannelsAdapter?.setAlarmSettings(cloudID, getCameraAlarmsSettingsResponse)
                        } else {
                            // This undoes the caller's change. For example, arming set true and a
                            // server error makes it false again.
                            getCameraAlarmsSettingsResponse.is_armed = !getCameraAlarmsSettingsResponse.is_armed!!
                            showCloudError(this@ArmDeviceActivity, cloudErrorResponse.error_code)
                        }

                    } else {
                        getCameraAlarmsSettingsResponse.is_armed = !getCameraAlarmsSettingsResponse.is_armed!!
                        showCloudError(this@ArmDeviceActivity, -1)
                    }
                } else {
                    getCameraAlarmsSettingsResponse.is_armed = !getCameraAlarmsSettingsResponse.is_armed!!
                    showCloudError(this@ArmDeviceActivity, -1)
                }
                stopLoadingAnimation()
            }
        }
    }

    /**
     * onSuccess is called in every outcome, with the server's error code or -1, and it runs on the
     * background thread.
     */
    fun addDefaultSchedule(cloudID: Long, onSuccess: (error_code: Int) -> Unit) {
        doAsync {

            val response = try {
                    CloudApiManager.getInstance(this@ArmDeviceActivity).zenleroAPI
                            .addAlarmSchedulerPreset(SchedulePreset().apply { camera_id = cloudID }).execute()
            } catch (e: Exception) {
                null
            }

            if (response != null && response.isSuccessful) {
                val cloudErrorResponse = response.body()
                if (cloudErrorResponse != null) {
                    val cloudError = CloudError.getByValue(cloudErrorResponse.error_code)

                    if (cloudError == CloudError.SUCCESS) {
                        onSuccess(cloudErrorResponse.error_code)
                    } else {
                        onSuccess(cloudErrorResponse.error_code)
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
