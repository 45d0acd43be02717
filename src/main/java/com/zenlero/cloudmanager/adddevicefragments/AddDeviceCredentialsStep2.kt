/*
 * A credentials step in the add-device wizard. It reads the login and password fields from the
 * host activity's layout and checks that the login is not empty, then hands the activity's device
 * to a DeviceConnector. On success the wizard advances, either directly or, for WIFIKIT devices,
 * after a dialog that picks the channel count. On failure a dialog shows the error and offers to
 * add the device anyway. In QR or add-to-cloud mode the field contents are copied into the
 * activity's devLoginSaved/devPasswordSaved in onNext and onPause, and written back in onStart.
 * Next is disabled while connecting and re-enabled by dialog dismissal, goNext or a configuration
 * change.
 */
package com.zenlero.cloudmanager.adddevicefragments

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.app.jagles.view.JAGLDisplay
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddDeviceActivityAbstract
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.showKeyboard

class AddDeviceCredentialsStep2 : AddDeviceAbstactFragment() {

    private val TAG = AddDeviceCredentialsStep2::class.qualifiedName
    /**
     * Holds whichever of the two dialogs is showing, so a configuration change can dismiss it;
     * each dialog's dismiss listener sets it back to null.
     */
    private var currentDialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_device_step2_credentials, container, false)
    }

    /**
     * Dismissing here also fires the dialog's dismiss listener. Next is re-enabled even when no
     * dialog was open, so a connection still in progress no longer keeps the button locked.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (currentDialog != null)
            currentDialog?.dismiss()
        (activity as AddDeviceActivityAbstract?)?.nextEnabled = true
    }

    /**
     * Always returns false, because advancing happens later through goNext once the connection
     * succeeds or the user confirms a dialog. The fields are saved before validation, so even an
     * empty login is restored by onStart.
     */
    override fun onNext(): Boolean {
        val activity = activity as AddDeviceActivityAbstract? ?: return false
        if (activity.isQRMode || activity.isAddToCloudMode) {
            activity.devLoginSaved = activity.findViewById<AppCompatEditText>(R.id.login_text).text.toString()
            activity.devPasswordSaved = activity.findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        }
        // Only the login is required; an empty password still goes on to connect.
        if (activity.findViewById<AppCompatEditText>(R.id.login_text).text.isNullOrEmpty()) {
            // login empty
            activity.findViewById<TextInputLayout>(R.id.login_block).error =
                activity.getString(R.string.devices_add_device_errors_empty_field)
            activity.findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                ContextCompat.getDrawable(activity, R.drawable.error_icon), null
            )
        } else if (this.activity != null) {
            activity.hideKeyboard()
            activity.findViewById<TextInputLayout>(R.id.login_block).error = null
            activity.findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                null, null
            )
            // Next stays disabled until goNext, a dialog dismissal or a configuration change turns
            // it back on.
            activity.nextEnabled = false
            activity.startLoadingAnimation()
            connect(activity.getDevice())
        }
        return false
    }

    override fun onStart() {
        val activity = activity as AddDeviceActivityAbstract?
        if (activity != null) {
            if (activity.isQRMode || activity.isAddToCloudMode) {
                activity.findViewById<AppCompatEditText>(R.id.login_text).setText(activity.devLoginSaved)
                activity.findViewById<AppCompatEditText>(R.id.password_text).setText(activity.devPasswordSaved)
            }
            // forceRun triggers one automatic connection attempt as the step starts. It is cleared
            // first so that returning to this step does not connect again.
            if (activity.forceRun) {
                activity.forceRun = false
                onNext()
            } else {
                // Without a forced run, any running loading animation is stopped and the password
                // field gets focus, since the login is usually already filled.
                activity.stopLoadingAnimation()
                activity.findViewById<AppCompatEditText>(R.id.password_text).requestFocus()
                activity.showKeyboard()
            }
        }
        super.onStart()
    }

    /**
     * Saves the fields whenever the step pauses, so onStart can restore them in these modes.
     */
    override fun onPause() {
        val activity = activity as AddDeviceActivityAbstract?
        if (activity != null && (activity.isQRMode || activity.isAddToCloudMode)) {
            activity.devLoginSaved = activity.findViewById<AppCompatEditText>(R.id.login_text).text.toString()
            activity.devPasswordSaved = activity.findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        }
        super.onPause()
    }

    /**
     * When the runnable runs, it re-enables Next and calls next() only if the fragment is still
     * attached to an activity.
     */
    fun goNext() {
        if (activity is AddDeviceActivityAbstract)
            (activity as AddDeviceActivityAbstract?)?.apply {
                runOnUiThread {
                    stopLoadingAnimation()
                    nextEnabled = true
                    if (this@AddDeviceCredentialsStep2.activity != null)
                        next()
                }
            }
    }

    /**
     * The positive button adds the device despite the error. A WIFIKIT device still needs its
     * channel count, so it goes through the channel dialog first. The negative button only closes
     * the dialog, and the dismiss listener re-enables Next in both cases.
     */
    fun askUser(error: String) {
        val activity = activity as AddDeviceActivityAbstract? ?: return
        activity.runOnUiThread {
            activity.stopLoadingAnimation()
            val dialog = Dialog(this.activity as AddDeviceActivityAbstract)
            val view = layoutInflater.inflate(R.layout.add_anyway_dialog, null)
            view.findViewById<TextView>(R.id.error_title).text = error
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
                activity.nextEnabled = true
                // The device stores the raw type value, so it is compared with
                // SdkType.WIFIKIT.type and not with the enum itself.
                if (activity.getDevice().sdkType == SdkType.WIFIKIT.type) {
                    askUserWifiKitChannels()
                } else
                    goNext()
            }
            view.findViewById<View>(R.id.negative_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setOnDismissListener {
                currentDialog = null
                activity.nextEnabled = true
            }
            dialog.setContentView(view)
            setDialogWidth(this.activity!!, dialog)
            currentDialog = dialog
            dialog.show()
            // wrong credentials. add anyway?
        }
    }

    /**
     * Uses view!!, so it must only be called while the fragment's view exists. Channels are reset
     * to 0 and are set again only by the WIFIKIT channel dialog. The surface_wifikit display from
     * the activity is passed to the connector.
     */
    fun connect(dev: DeviceItem) {
        dev.password = view!!.findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        dev.login = view!!.findViewById<AppCompatEditText>(R.id.login_text).text.toString()
        dev.channels = 0
        val thisApply = activity as AddDeviceActivityAbstract? ?: return
        DeviceConnector(dev, thisApply,
            thisApply.findViewById<JAGLDisplay>(R.id.surface_wifikit),
            object : DeviceConnector.ConnectionListener {
                override fun onConnected(sdkType: SdkType) {
                    // The connector's callbacks may arrive off the UI thread, and the dialogs and
                    // goNext touch views, so the work is posted to the UI thread.
                    activity?.let {
                        it.runOnUiThread {
                            if (sdkType == SdkType.WIFIKIT) {
                                askUserWifiKitChannels()
                            } else
                                goNext()
                        }
                    }
                }

                override fun onError(connectionError: DeviceConnector.ConnectionError) {
                    // Only WRONG_CREDENTIALS and MAC_OFFLINE get specific messages; every other
                    // error shows the generic connection message.
                    val errorStringId: Int = when (connectionError) {
                        DeviceConnector.ConnectionError.WRONG_CREDENTIALS -> R.string.connection_errors_bad_credentials
                        DeviceConnector.ConnectionError.MAC_OFFLINE -> R.string.connection_errors_offline

                        else -> R.string.connection_errors_connection_error
                    }
                    activity?.let {
                        it.runOnUiThread { askUser(thisApply.getString(errorStringId)) }
                    }
                }
            }).connect()
    }

    /**
     * Lets the user choose the device type, which sets the channel count before the wizard
     * advances. It is used after a successful connection and after "add anyway".
     */
    fun askUserWifiKitChannels() {
        val activity = activity as AddDeviceActivityAbstract? ?: return
        activity.runOnUiThread {
            activity.stopLoadingAnimation()
            val dialog = Dialog(this.activity!!)
            val view = layoutInflater.inflate(R.layout.wifikit_choose_device_type_dialog, null)
            val group = view.findViewById<RadioGroup>(R.id.radio_button)
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                // opt1 gives 4 channels and opt2 gives 8. No selection or any other id also gives
                // 4.
                val channels: Int = when (group.checkedRadioButtonId) {
                    R.id.opt1 -> 4
                    R.id.opt2 -> 8

                    else -> 4
                }
                activity.apply {
                    getDevice().channels = channels
                    // The click runs on the UI thread, so goNext's runOnUiThread runs at once and
                    // next() is called before the dialog is dismissed.
                    goNext()
                }
                dialog.dismiss()
            }
            dialog.setOnDismissListener {
                currentDialog = null
                activity.nextEnabled = true
            }
            dialog.setContentView(view)
            setDialogWidth(this.activity!!, dialog, 320f)
            dialog.show()
            currentDialog = dialog
        }
    }
}
