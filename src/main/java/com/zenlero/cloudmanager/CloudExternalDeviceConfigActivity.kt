/*
 * Loads the external device configuration for one device hwid from the cloud API and lets the user
 * view, edit, save or delete it. Each request runs in the background through doAsync, and its
 * results are posted back to the UI thread, while a loading overlay blocks input. If the device
 * has no enabled configuration, the activity fetches the list of available device configs so the
 * user can pick one to fill in. Screens are kept on a manual fragment stack: addFragment pushes
 * the current fragment and prev pops it, and back, home and swipe-right close the activity once
 * the stack is empty.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.ExternalDeviceItem
import com.zenlero.cloudapi.json.GetAvailableExternalDevicesResponse
import com.zenlero.cloudapi.json.SetExternalDeviceSettingsRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.cloudexternaldevicefragments.CloudExternalDeviceAbstractFragment
import com.zenlero.cloudmanager.cloudexternaldevicefragments.CloudExternalDeviceConfigFragment
import com.zenlero.cloudmanager.cloudexternaldevicefragments.CloudExternalDeviceConfigListFragment
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

import java.util.Stack

import kotlinx.android.synthetic.main.activity_cloud_external_device_config.*

import org.jetbrains.anko.doAsync

class CloudExternalDeviceConfigActivity : SwipeRightActivity() {

    private val TAG = CloudExternalDeviceConfigActivity::class.qualifiedName
    /**
     * Holds only the screens behind the current one; currentFragment is kept separately. An empty
     * stack means the first screen is showing, so going back closes the activity.
     */
    private val fragments = Stack<CloudExternalDeviceAbstractFragment>()
    /**
     * Tracks the dialog built locally so a configuration change can dismiss it; each of those
     * dialogs clears it on dismissal. Dialogs from showError are not stored here.
     */
    private var currentDialog: Dialog? = null
    /**
     * Stays 0L when the intent has no hwid extra, and is sent as-is in the get, save and delete
     * requests.
     */
    var deviceHwid: Long = 0L
    /**
     * Written on the background thread when the list loads, then read by setConfigListFragment and
     * by its selection listener to map a chosen name back to its settings.
     */
    private var getAvailableExternalDevicesResponse: GetAvailableExternalDevicesResponse? = null
    private var currentFragment: CloudExternalDeviceAbstractFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.zenlero.cloudmanager.R.layout.activity_cloud_external_device_config)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            if (intent.hasExtra("cloud_device_hwid_intent_name")) {
                this.deviceHwid =
                    intent.getLongExtra("cloud_device_hwid_intent_name", 0L)
            }

            if (intent.hasExtra("title_intent_name")) {
                title = intent.getStringExtra("title_intent_name")
            }
        }

        delete_btn.setOnClickListener {
            askUserDeleteExternalDeviceConfig()
        }

        // Starts the load chain; it may continue into getAvailableExternalDeviceConfig when no
        // enabled config exists.
        getCurrentExternalDeviceConfig()
    }

    /**
     * Pops the last stored fragment and shows it with the reverse animations. The fragment being
     * left is dropped, not pushed back. On an empty stack this only hides the loading overlay, and
     * it also hides the overlay while a request is still running.
     */
    public fun prev() {
        stopLoadingAnimation()
        if (fragments.isNotEmpty()) {
            val ft = supportFragmentManager.beginTransaction()
            currentFragment = fragments.pop()
            delete_btn.visibility =
                if (this.currentFragment?.showDeleteButton() == true) View.VISIBLE else View.GONE

            ft.setCustomAnimations(animationEndToStart, animationEndToStartExit)
            ft.replace(com.zenlero.pro.R.id.content_block, currentFragment!!)
            // commitAllowingStateLoss lets the transaction run even after the state is saved, such
            // as when a network callback arrives late. The change may then be lost if the activity
            // is restored.
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Posts its work to the UI thread, so background blocks can call it directly.
     */
    public fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard()
            loading_frame.alpha = 0.0f
            // Consume clicks so the content below is blocked while loading
            loading_frame.setOnClickListener { }
            loading_frame.visibility = View.VISIBLE
            // The overlay fades from fully transparent to opaque over 5000 ms, but it takes clicks
            // from the moment it becomes visible.
            loading_frame.animate().alpha(1.0f).setDuration(5000).setListener(null)

            com.zenlero.cloudmanager.utils.startLoadingAnimation(loading_image)
        }
    }

    public fun stopLoadingAnimation() {
        runOnUiThread {
            loading_frame.visibility = View.GONE
            com.zenlero.cloudmanager.utils.stopLoadingAnimation(loading_image)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the tracked dialog is dismissed here; error dialogs from showError stay open.
        currentDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Home behaves like back: it returns to the previous screen or closes on the first
                // one.
                if (fragments.isEmpty())
                    closeActivity()
                else
                    prev()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (fragments.isEmpty()) {
            // On the first screen the keyboard is hidden and the activity finished before the
            // default back handling runs.
            closeActivity()
            super.onBackPressed()
        } else
            prev()
    }

    fun closeActivity() {
        hideKeyboard()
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
     * A reply counts as success only when the HTTP call succeeds, the body is present and
     * error_code is 0. An HTTP failure, a missing body or an exception is reported as code -1.
     * Every failure here shows a dialog that finishes the activity on dismissal, since there is
     * nothing to show without the config.
     */
    private fun getCurrentExternalDeviceConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val response = CloudApiManager.getInstance(this@CloudExternalDeviceConfigActivity)
                    .zenleroAPI.getExternalDevicesSettings(DeviceHwidRequest(deviceHwid))
                    .execute()
                if (response.isSuccessful) {
                    val bodyResponse = response.body()
                    if (bodyResponse != null && bodyResponse.error_code == 0) {
                        // Fragment transactions must run on the UI thread, so the branch runs
                        // inside runOnUiThread.
                        runOnUiThread {
                            val deviceConfig = bodyResponse.data.deviceConfig
                            // A config comes back but is disabled, or enabled with a null
                            // deviceConfig: both cases fall through to picking from the available
                            // list.
                            if (bodyResponse.data.externalDeviceEnabled && deviceConfig != null) {
                                setConfigFragment(
                                    deviceConfig,
                                    CloudExternalDeviceAbstractFragment.ExternalDeviceConfigMode.DEFAULT
                                )
                                stopLoadingAnimation()
                            } else {
                                // The overlay stays up here, and the next request starts it again,
                                // so the loader never flickers off between the two calls.
                                getAvailableExternalDeviceConfig()
                            }
                        }
                    } else {
                        showError(bodyResponse?.error_code ?: -1, dismiss = true)
                    }
                } else
                    showError(-1, dismiss = true)
            } catch (e: Exception) {
                showError(-1, dismiss = true)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Fetches every available device config and shows it as a selectable list. As in the initial
     * load, any failure finishes the activity when its error dialog closes.
     */
    private fun getAvailableExternalDeviceConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val response = CloudApiManager.getInstance(this@CloudExternalDeviceConfigActivity)
                    .zenleroAPI.getAvailableExternalDevices().execute()
                if (response.isSuccessful) {
                    getAvailableExternalDevicesResponse = response.body()

                    if (getAvailableExternalDevicesResponse != null &&
                        getAvailableExternalDevicesResponse!!.error_code == 0
                    ) {
                        runOnUiThread { setConfigListFragment() }
                        // This runs on the background thread, but stopLoadingAnimation posts
                        // itself to the UI thread, so it is queued after setConfigListFragment.
                        stopLoadingAnimation()
                    } else
                        showError(
                            getAvailableExternalDevicesResponse?.error_code ?: -1,
                            dismiss = true
                        )
                } else
                    showError(-1, dismiss = true)
            } catch (e: Exception) {
                showError(-1, dismiss = true)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Sends deviceHwid with the edited item. On success the caller gets result code 1 and a
     * success dialog that closes the activity. Failures show a local message without finishing, so
     * the user stays on the same fragment and can retry.
     */
    internal fun setExternalDevice(externalDevice: ExternalDeviceItem) {
        startLoadingAnimation()
        doAsync {
            try {
                val response = CloudApiManager.getInstance(this@CloudExternalDeviceConfigActivity)
                    .zenleroAPI.setExternalDevicesSettings(
                        SetExternalDeviceSettingsRequest(
                            deviceHwid,
                            externalDevice
                        )
                    ).execute()
                if (response.isSuccessful) {
                    val bodyResponse = response.body()
                    if (bodyResponse != null && bodyResponse.error_code == 0) {
                        runOnUiThread {
                            stopLoadingAnimation()
                            setResult(1)
                        }
                        showSuccess()
                    } else {
                        showLocalError(R.string.devices_settings_external_devices_settings_not_saved)
                    }
                } else
                    showLocalError(R.string.devices_settings_external_devices_settings_not_saved)
            } catch (e: Exception) {
                showLocalError(R.string.devices_settings_external_devices_settings_not_saved)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Deletes the device's config and, on success, returns to the available-device list so a new
     * one can be chosen. Failures keep the activity open (dismiss = false).
     */
    private fun deleteExternalDeviceConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val response = CloudApiManager.getInstance(this@CloudExternalDeviceConfigActivity)
                    .zenleroAPI.deleteExternalDevicesSettings(DeviceHwidRequest(deviceHwid))
                    .execute()
                if (response.isSuccessful) {
                    val bodyResponse = response.body()
                    if (bodyResponse != null && bodyResponse.error_code == 0) {
                        runOnUiThread {
                            // Clearing the stack means back from the reloaded list closes the
                            // activity and does not return to the deleted config.
                            fragments.clear()
                            currentFragment?.let {
                                supportFragmentManager
                                    .beginTransaction()
                                    .remove(it).commitAllowingStateLoss()
                            }
                            delete_btn.visibility = View.GONE
                            currentFragment = null

                            // Called on the UI thread. It only starts the overlay and its request,
                            // so the setResult below still runs right away.
                            getAvailableExternalDeviceConfig()

                            setResult(1)
                        }
                    } else
                        showError(bodyResponse?.error_code ?: -1, dismiss = false)
                } else
                    showError(-1, dismiss = false)
            } catch (e: Exception) {
                showError(-1, dismiss = false)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Builds the list from device names, or an empty list when no response is cached. Selection
     * finds the first item with a matching name, so duplicate names always resolve to the earliest
     * entry. A match with null deviceSettings does nothing.
     */
    private fun setConfigListFragment() {
        val configList: List<String> =
            getAvailableExternalDevicesResponse?.data?.map { it.deviceName } ?: emptyList()
        val fr = CloudExternalDeviceConfigListFragment().apply {
            this.configList = configList.toMutableList()
            listener = object : CloudExternalDeviceConfigListFragment.OnConfigSelectedListener {
                override fun onSelected(configName: String) {
                    val deviceSettings = getAvailableExternalDevicesResponse?.data?.find {
                        it.deviceName == configName
                    }?.deviceSettings
                    if (deviceSettings != null) {
                        setConfigFragment(
                            deviceSettings,
                            CloudExternalDeviceAbstractFragment.ExternalDeviceConfigMode.SHOW_EMPTY_FIELDS_ONLY
                        )
                    }
                }
            }
        }
        addFragment(fr)
    }

    private fun setConfigFragment(
        externalDeviceItem: ExternalDeviceItem,
        requestedConfigMode: CloudExternalDeviceAbstractFragment.ExternalDeviceConfigMode
    ) {
        // Passes the item's settings, type code and mode to the fragment and wires its save
        // callback back to setExternalDevice.
        val fr = CloudExternalDeviceConfigFragment().apply {
            externalDeviceConfig = externalDeviceItem.configurationSettings
            mode = requestedConfigMode
            stationTypeCode = externalDeviceItem.configurationType
            onSaveClicked = { externalDeviceConfig ->
                val externalDeviceNewItem = externalDeviceItem.apply {
                    this.configurationSettings = externalDeviceConfig
                }
                setExternalDevice(externalDeviceNewItem)
            }

            onSendTestAlarmClicked = {externalDeviceConfig ->
                externalDeviceItem.configurationSettings =  externalDeviceConfig
            }
        }
        addFragment(fr)
    }

    /**
     * Pushes the current screen, then shows the new one. For example, with the list showing,
     * picking a config pushes the list and makes the config fragment current, so prev brings the
     * list back.
     */
    public fun addFragment(fragment: CloudExternalDeviceAbstractFragment) {
        if (currentFragment != null)
            fragments.push(currentFragment!!)

        currentFragment = fragment

        val ft = supportFragmentManager.beginTransaction()
        // The delete button follows each fragment's own showDeleteButton answer, and prev applies
        // the same rule.
        delete_btn.visibility = if (fragment.showDeleteButton()) View.VISIBLE else View.GONE
        ft.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        ft.replace(com.zenlero.pro.R.id.content_block, fragment)
        ft.commitAllowingStateLoss()
    }

    /**
     * Shows a message from a string resource in the app's error layout. When dismiss is true,
     * closing the dialog by any route also finishes the activity.
     */
    public fun showLocalError(
            @StringRes
            error: Int,
            dismiss: Boolean = false
    ) {
        runOnUiThread {
            stopLoadingAnimation()
            val dialog = Dialog(this)
            val positive = layoutInflater.inflate(com.zenlero.cloudmanager.R.layout.error_dialog, null)
            positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.message).setText(error)
            positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.title)
                .setText(com.zenlero.cloudmanager.R.string.common_messages_titles_error)
            positive.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setContentView(positive)
            // Clearing currentDialog first keeps onConfigurationChanged from dismissing a dialog
            // that is already gone.
            dialog.setOnDismissListener {
                currentDialog = null
                if (dismiss)
                    finish()
            }
            setDialogWidth(this, dialog)
            dialog.show()

            currentDialog = dialog
        }
    }

    /**
     * Shows a dialog for a numeric cloud error code through showCloudError, with -1 used by this
     * activity for local or HTTP failures. The dialog is not stored in currentDialog.
     */
    public fun showError(
            error: Int,
            dismiss: Boolean = false
    ) {
        runOnUiThread {
            stopLoadingAnimation()
            showCloudError(this, error).setOnDismissListener {
                if (dismiss)
                    finish()
            }
        }
    }

    /**
     * Confirms a save. Dismissing the dialog, by its button or otherwise, always finishes the
     * activity, so the caller receives the result code set before it.
     */
    public fun showSuccess() {
        runOnUiThread {
            stopLoadingAnimation()
            val dialog = Dialog(this)
            val positive = layoutInflater.inflate(com.zenlero.cloudmanager.R.layout.ok_dialog, null)
            positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.message)
                .setText(com.zenlero.cloudmanager.R.string.devices_settings_external_devices_settings_saved)
            positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.title)
                .setText(com.zenlero.cloudmanager.R.string.common_messages_titles_info)
            positive.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setContentView(positive)
            dialog.setOnDismissListener {
                currentDialog = null
                finish()
            }
            setDialogWidth(this, dialog)
            dialog.show()

            currentDialog = dialog
        }
    }

    /**
     * Asks for confirmation before deleting. The negative button or an outside dismissal leaves
     * the config untouched.
     */
    private fun askUserDeleteExternalDeviceConfig() {
        val dialog = Dialog(this)
        val positive = layoutInflater.inflate(com.zenlero.cloudmanager.R.layout.yes_no_dialog, null)
        positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.message)
            .setText(com.zenlero.cloudmanager.R.string.devices_settings_external_devices_delete_request)
        positive.findViewById<TextView>(com.zenlero.cloudmanager.R.id.title)
            .setText(com.zenlero.cloudmanager.R.string.common_messages_titles_warning)
        positive.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // The delete request starts before the dialog closes. Its dismiss listener only clears
            // currentDialog, so it does not interfere with the request.
            deleteExternalDeviceConfig()
            dialog.dismiss()
        }

        positive.findViewById<View>(com.zenlero.cloudmanager.R.id.negative_btn)
            .setOnClickListener {
                dialog.dismiss()
            }
        dialog.setContentView(positive)
        dialog.setOnDismissListener {
            currentDialog = null
        }
        setDialogWidth(this, dialog)
        dialog.show()

        currentDialog = dialog
    }
}
