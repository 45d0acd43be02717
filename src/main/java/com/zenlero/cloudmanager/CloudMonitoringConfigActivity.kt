/*
 * Shows a device's cloud monitoring setup as a chain of fragments and talks to the cloud API to
 * load, save and delete it. On start it fetches the device's current station. If monitoring is
 * enabled and configured, the config screen opens. Otherwise the available stations are fetched
 * and the user walks from a country list to a station list to the config screen. Each newly shown
 * fragment pushes the previous one onto `fragments`; back, home and swipe-right pop it, or close
 * the activity once the stack is empty. Requests block on `doAsync` threads and use
 * `runOnUiThread` for every fragment, overlay and dialog change.
 */
package com.zenlero.cloudmanager

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetDeviceMonitoringStationsResponse
import com.zenlero.cloudapi.json.monitoring_services.GetAvailableMonitoringStationsResponse
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStationItem
import com.zenlero.cloudapi.json.monitoring_services.SetDeviceMonitoringSettingsRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.cloudmonitoringfragments.CloudMonitoringAbstractFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.CloudMonitoringConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.CloudMonitoringCountryListFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.CloudMonitoringStationListFragment
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import android.app.Dialog
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Response
import java.util.Stack

class CloudMonitoringConfigActivity : SwipeRightActivity() {

    private val TAG = CloudMonitoringConfigActivity::class.qualifiedName

    /**
     * The fragment on screen now. It is never inside `fragments`, which holds only the screens
     * beneath it.
     */
    private var currentFragment : CloudMonitoringAbstractFragment? = null
    private val fragments = Stack<CloudMonitoringAbstractFragment>()
    /**
     * Filled by `getAvailableStations` on a background thread. Later read by the country and
     * station listeners to build their lists and to find the chosen station's settings.
     */
    var getAvailableMonitoringStationsResponse: GetAvailableMonitoringStationsResponse? = null
    /**
     * Sent in every request. It stays 0 when the intent lacks the hwid extra.
     */
    var deviceHwid : Long = 0L
    /**
     * Only the dialogs built in `showSuccess` and `askUserDeleteMonitoringStation` are recorded
     * here, so that a configuration change can dismiss them. Their dismiss listeners reset it to
     * null.
     */
    private var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_monitoring_config)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            if (intent.hasExtra("cloud_device_hwid_intent_name")) {
                deviceHwid = intent.getLongExtra("cloud_device_hwid_intent_name", 0)
            }

            if (intent.hasExtra("title_intent_name")) {
                title = intent.getStringExtra("title_intent_name")
            }
        }

        findViewById<ImageButton>(R.id.delete_btn).setOnClickListener {
            askUserDeleteMonitoringStation()
        }

        // Starts the load chain. The first fragment is added only after the server replies.
        getCurrentStation()
    }

    /**
     * Makes the most recently pushed fragment current without pushing the outgoing one, so the
     * stack shrinks by one. Example: stack [countries] with stations shown becomes stack [] with
     * countries shown, and the next back press closes the activity.
     */
    fun prev() {
        stopLoadingAnimation()
        if (fragments.isNotEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = fragments.pop()
            currentFragment = fragment
            // Each fragment decides through `showDeleteButton()` whether the toolbar delete button
            // is visible.
            findViewById<ImageButton>(R.id.delete_btn).visibility = if (fragment.showDeleteButton()) View.VISIBLE else View.GONE
            transaction.setCustomAnimations(animationEndToStart, animationEndToStartExit)
            transaction.replace(com.zenlero.pro.R.id.content_block, fragment)
            // Allows the commit even after the activity has saved its state, such as when called
            // from a network callback. The cost is that the change may not survive state
            // restoration.
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Wraps its work in `runOnUiThread` so that `doAsync` blocks can call it directly. The
     * keyboard is hidden before the overlay covers the screen.
     */
    fun startLoadingAnimation() {
        this@CloudMonitoringConfigActivity.runOnUiThread {
            hideKeyboard(this@CloudMonitoringConfigActivity)
            val animation = findViewById<FrameLayout>(R.id.loading_frame)
            animation.alpha = 0F
            // An empty click listener makes the overlay consume taps, so views beneath it get no
            // input while it is shown.
            animation.setOnClickListener { }
            animation.visibility = View.VISIBLE
            // Fades from alpha 0 to 1 over 5000 ms. The overlay is visible, but faint, at once.
            animation.animate()
                .alpha(1F)
                .setDuration(5000)
                .setListener(null)
            val view = findViewById<ImageView>(R.id.loading_image)
            view.startLoadingAnimation()
        }
    }

    /**
     * Hides the overlay at once with no fade-out and stops the image animation. Like the start
     * method, it runs on the UI thread.
     */
    fun stopLoadingAnimation() {
        this@CloudMonitoringConfigActivity.runOnUiThread {
            val animation = findViewById<FrameLayout>(R.id.loading_frame)
            animation.visibility = View.GONE
            val view = findViewById<ImageView>(R.id.loading_image)
            view.stopLoadingAnimation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing fires the dialog's dismiss listener. For a success dialog created with
        // `dismiss = true`, that listener also finishes the activity.
        currentDialog?.dismiss()
    }

    /**
     * The toolbar up arrow behaves like back: it pops one screen, or closes when none is stacked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            if (fragments.isEmpty()) {
                closeActivity()
            } else {
                prev()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // With nothing stacked, `finish()` runs in `closeActivity` and the default back handling
        // runs too.
        if (fragments.isEmpty()) {
            closeActivity()
            super.onBackPressed()
        } else {
            prev()
        }
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    override fun onSwipedRight() {
        if (fragments.isNotEmpty()) {
            prev()
        } else {
            closeActivity()
        }
    }

    /**
     * Runs `execute()` synchronously on a `doAsync` thread. Every failure path passes `dismiss =
     * true`, so the activity finishes once the error dialog closes, because no screen exists yet
     * to return to. A missing body or error code maps to -1.
     */
    private fun getCurrentStation() {
        startLoadingAnimation()
        doAsync {
            try {
                val endpoint: Call<GetDeviceMonitoringStationsResponse> = CloudApiManager.getInstance(this@CloudMonitoringConfigActivity)
                    .zenleroAPI
                    .getDeviceMonitoringSettings(DeviceHwidRequest(deviceHwid))
                val response: Response<GetDeviceMonitoringStationsResponse> = endpoint.execute()
                if (response.isSuccessful) {
                    val r = response.body()
                    if (r != null && r.error_code == 0) {
                        this@CloudMonitoringConfigActivity.runOnUiThread {
                            // Both conditions are needed for the config screen. An enabled flag
                            // without a config, or a config with monitoring disabled, leads to the
                            // station-selection flow instead.
                            if (r.data.monitoringEnabled && r.data.monitoringConfig != null) {
                                // DEFAULT mode is used for an existing configuration, while the
                                // selection flow opens the config screen in SHOW_EMPTY_FIELDS_ONLY
                                // mode.
                                setConfigFragment(r.data.monitoringConfig, CloudMonitoringAbstractFragment.MonitoringConfigMode.DEFAULT)
                                stopLoadingAnimation()
                            } else {
                                // The overlay stays up here because `getAvailableStations`
                                // restarts it itself.
                                getAvailableStations()
                            }
                        }
                    } else {
                        showError(r?.error_code?: -1, dismiss = true)
                    }
                } else {
                    showError(-1, dismiss = true)
                }
            } catch (e: Exception) {
                showError(-1, dismiss = true)
                Log.e(TAG, "${e}")
            }
        }
    }

    /**
     * Stores the body in the shared field before checking `error_code`, so the field may hold an
     * error response. Each failure finishes the activity after the error dialog, just as the
     * initial load does.
     */
    private fun getAvailableStations() {
        startLoadingAnimation()
        doAsync {
            try {
                val endpoint: Call<GetAvailableMonitoringStationsResponse> = CloudApiManager.getInstance(this@CloudMonitoringConfigActivity)
                    .zenleroAPI
                    .getAvailableMonitoringStations()
                val response: Response<GetAvailableMonitoringStationsResponse> = endpoint.execute()

                if (response.isSuccessful) {
                    getAvailableMonitoringStationsResponse = response.body()
                    if (getAvailableMonitoringStationsResponse != null
                        && getAvailableMonitoringStationsResponse!!.error_code == 0) {
                        // Both calls post to the UI thread. The country list is committed first,
                        // and the overlay is hidden after it in queue order.
                        runOnUiThread { setCountriesFragment() }
                        stopLoadingAnimation()
                    } else {
                        showError(getAvailableMonitoringStationsResponse?.error_code?: -1, dismiss = true)
                    }
                } else {
                    showError(-1, dismiss = true)
                }
            } catch (e: Exception) {
                showError(-1, dismiss = true)
                Log.e(TAG, "${e}")
            }
        }
    }

    /**
     * Saves the chosen or edited station for this device. On success the confirmation dialog
     * finishes the activity when closed. Errors pass no `dismiss`, so the current screen stays
     * open for another try.
     */
    internal fun setMonitoringStation(station: MonitoringStationItem) {
        startLoadingAnimation()

        doAsync {
            try {
                val endpoint: Call<ErrorResponse> = CloudApiManager.getInstance(this@CloudMonitoringConfigActivity)
                    .zenleroAPI
                    .setDeviceMonitoringSettings(SetDeviceMonitoringSettingsRequest(deviceHwid, station))
                val response: Response<ErrorResponse> = endpoint.execute()
                if (response.isSuccessful) {
                    val r = response.body()
                    if (r != null && r.error_code == 0) {
                        showSuccess(dismiss = true)
                    } else {
                        showError(r?.error_code ?: -1)
                    }
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                showError(-1)
                Log.e(TAG, "${e}")
            }
        }
    }

    /**
     * Asks the server to clear the device's monitoring settings. On success the selection flow
     * restarts from the country list, and on failure the screen stays as it is.
     */
    private fun deleteMonitoringStation() {
        startLoadingAnimation()
        doAsync {
            try {
                val endpoint: Call<ErrorResponse> = CloudApiManager.getInstance(this@CloudMonitoringConfigActivity)
                    .zenleroAPI
                    .deleteDeviceMonitoringSettings(DeviceHwidRequest(deviceHwid))
                val response: Response<ErrorResponse> = endpoint.execute()
                if (response.isSuccessful) {
                    val r = response.body()
                    if (r != null && r.error_code == 0) {
                        this@CloudMonitoringConfigActivity.runOnUiThread {
                            // The stack is emptied and `currentFragment` is nulled before
                            // `getAvailableStations` runs. That way the removed screens are not
                            // pushed again, and back from the country list closes the activity.
                            fragments.clear()
                            currentFragment?.let {
                                val transaction = supportFragmentManager.beginTransaction()
                                transaction.remove(it)
                                transaction.commitAllowingStateLoss()
                            }
                            findViewById<ImageButton>(R.id.delete_btn).visibility = View.GONE
                            currentFragment = null
                            getAvailableStations()
                        }
                    } else {
                        showError(r?.error_code ?: -1)
                    }
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                showError(-1)
                Log.e(TAG, "${e}")
            }
        }
    }

    internal fun sendTestAlarm(settings: MonitoringStationItem) {
        // Does nothing
    }

    /**
     * Both callbacks write the fragment's station back into `settings.configurationSettings`
     * before acting. When `settings` came from the station list, it is the same object stored in
     * `getAvailableMonitoringStationsResponse`, so the edit is also visible there.
     */
    internal fun setConfigFragment(settings: MonitoringStationItem, requestedMode: CloudMonitoringAbstractFragment.MonitoringConfigMode) {
        val fragment = CloudMonitoringConfigFragment()
        fragment.configStation = settings.configurationSettings
        fragment.mode = requestedMode
        fragment.stationTypeCode = settings.configurationType
        fragment.onSaveClicked = { station ->
            settings.configurationSettings = station
            setMonitoringStation(settings)
        }
        fragment.onSendTestAlarmClicked = { station ->
            settings.configurationSettings = station
            sendTestAlarm(settings)
        }
        // Pushes the current screen, such as the station list, so that back returns to it.
        addFragment(fragment)
    }

    /**
     * Country names come from the cached response; the list is empty when the response or its data
     * is null. Choosing a country opens the names of its stations. Choosing a station looks up its
     * settings by country and station name and opens the config screen.
     */
    private fun setCountriesFragment() {
        val fragment = CloudMonitoringCountryListFragment()
        fragment.listener = object : CloudMonitoringCountryListFragment.OnCountrySelectedListener {
            override fun onSelected(country: String) {
                // `find` takes the first entry whose name matches, so among duplicate country
                // names only the first one's stations are listed. A missing match yields an empty
                // list.
                val stations = getAvailableMonitoringStationsResponse?.data?.find { item ->
                    item.countryName == country
                }?.monitoringStations?.map { it.stationName } ?: ArrayList()

                val fragment1 = CloudMonitoringStationListFragment()
                fragment1.stationsList = stations
                fragment1.listener = object : CloudMonitoringStationListFragment.OnStationSelectedListener {
                    override fun onSelected(station: String) {
                        // The lookup repeats from the cached response instead of keeping the
                        // objects themselves, because the station fragment reports only the name
                        // string.
                        val settings = getAvailableMonitoringStationsResponse?.data?.find { item ->
                            item.countryName == country
                        }?.monitoringStations?.find {item1 ->
                            item1.stationName == station
                        }?.stationSettings
                        // If no country or station matches, or `stationSettings` is null, nothing
                        // happens and the station list stays shown.
                        settings?.let {
                            setConfigFragment(it, CloudMonitoringAbstractFragment.MonitoringConfigMode.SHOW_EMPTY_FIELDS_ONLY)
                        }


                    }
                }
                addFragment(fragment1)
            }
        }
        fragment.countriesList = getAvailableMonitoringStationsResponse?.data?.map { it.countryName } ?: ArrayList()
        addFragment(fragment)
    }


    /**
     * Pushes the outgoing fragment, so the stack holds every screen beneath the new one. Example:
     * countries, then stations, then config leaves the stack as [countries, stations] with config
     * current.
     */
    fun addFragment(fragment: CloudMonitoringAbstractFragment) {
        currentFragment?.let {
            fragments.push(it)
        }
        currentFragment = fragment

        val transaction = supportFragmentManager.beginTransaction()

        findViewById<ImageButton>(R.id.delete_btn).visibility = if (fragment.showDeleteButton()) View.VISIBLE else View.GONE
        transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        transaction.replace(com.zenlero.pro.R.id.content_block, fragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * `dismiss = true` makes closing the error dialog finish the activity. The dialog returned by
     * `showCloudError` is not kept in `currentDialog`.
     */
    fun showError(error: Int, dismiss: Boolean = false) {
        this@CloudMonitoringConfigActivity.runOnUiThread {
            stopLoadingAnimation()
            showCloudError(this@CloudMonitoringConfigActivity, error).setOnDismissListener {
                if (dismiss) {
                    this@CloudMonitoringConfigActivity.finish()
                }
            }
        }
    }

    /**
     * A dismiss from any cause, including `onConfigurationChanged`, clears `currentDialog` and,
     * when `dismiss` is true, finishes the activity.
     */
    private fun showSuccess(dismiss: Boolean = false) {
        this@CloudMonitoringConfigActivity.runOnUiThread {
            stopLoadingAnimation()
            val context = this@CloudMonitoringConfigActivity
            val dialog = Dialog(this)
            val dialogContent = this.layoutInflater.inflate(R.layout.ok_dialog, null)
            dialogContent.findViewById<TextView>(R.id.message).text = context.resources.getString(R.string.devices_settings_external_monitoring_test_alarm_success)
            dialogContent.findViewById<TextView>(R.id.title).text = context.resources.getString(R.string.common_messages_titles_confirmation)
            dialogContent.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setContentView(dialogContent)
            currentDialog = dialog
            dialog.setOnDismissListener {
                currentDialog = null
                if (dismiss) {
                    this@CloudMonitoringConfigActivity.finish()
                }
            }
            setDialogWidth(context, dialog)
            dialog.show()
        }
    }

    /**
     * Runs on the UI thread from the delete button. The positive button starts the delete request
     * before closing the dialog, and the request then runs on its own background thread.
     */
    private fun askUserDeleteMonitoringStation() {
        val context = this@CloudMonitoringConfigActivity
        val dialog = Dialog(this)
        val dialogContent = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        dialogContent.findViewById<TextView>(R.id.message).text = context.resources.getString(R.string.devices_settings_external_monitoring_delete_request)
        dialogContent.findViewById<TextView>(R.id.title).text = context.resources.getString(R.string.common_messages_titles_warning)
        dialogContent.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            deleteMonitoringStation()
            dialog.dismiss()
        }
        dialogContent.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(dialogContent)
        currentDialog = dialog
        dialog.setOnDismissListener {
            currentDialog = null
        }
        setDialogWidth(context, dialog)
        dialog.show()
    }
}
