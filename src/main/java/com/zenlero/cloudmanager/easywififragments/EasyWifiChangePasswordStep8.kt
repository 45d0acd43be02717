package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.utils.MacResolver
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceJsonListener
import com.sdk.funsdk.funsupport.FunSupport
import org.jetbrains.anko.doAsync

/**
 * Wizard step that logs in to the device, trying default passwords in turn, and then sets the
 * password the user enters. It receives the result of the set request through the JSON listener.
 */
class EasyWifiChangePasswordStep8 : EasyWifiAbstractFragment(), OnFunDeviceJsonListener {
    private var isChanged = false
    private var isConnected = false
    var devInterface: DeviceFUN? = null;

    private val TAG = EasyWifiChangePasswordStep8::class.qualifiedName

    /**
     * Next is only ever enabled here, never disabled. The listener may call this off the main
     * thread, so the change is posted to the UI thread.
     */
    internal fun setConnected(value: Boolean) {
        isConnected = value
        val activity = activity as EasyWifiAddDeviceActivity?
        if ((activity != null) && value)
            activity.runOnUiThread { activity.nextEnabled = true }
    }

    /**
     * Sets isChanged so the following onNext returns true. The new password is read back from the
     * same field onNext sent to the device.
     */
    override fun onDeviceSetJsonSuccess() {
        if (activity is EasyWifiAddDeviceActivity) {
            val addActivity = activity as EasyWifiAddDeviceActivity
            addActivity.runOnUiThread {
                isChanged = true
                addActivity.dev.password = requireView().findViewById<AppCompatEditText>(R.id.password_text).text.toString()
                addActivity.next()
                addActivity.setDone()
            }
        }
    }

    override fun onDeviceGetJsonSuccess(strJson: String?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.easywifi_change_password_step8, container, false)
    }

    override fun onStart() {
        isChanged = false
        requireView().findViewById<TextInputLayout>(R.id.password_confirm_block).error = null
        requireView().findViewById<TextInputLayout>(R.id.password_block).error = null
        FunSupport.getInstance().registerOnFunDeviceJSONListener(this)
        val addActivity = (activity as EasyWifiAddDeviceActivity)
        val dev =  addActivity.dev
        addActivity.showBottomCardView(true)
        addActivity.nextEnabled = false
        // The counter is reset before reading nextDefaultPassword, so the first login uses the
        // first default. If there is none, an empty string is used.
        addActivity.resetPasswordCounter()
        addActivity.dev.password = addActivity.getNextDefaultPassword()?: ""
        // Building and logging in run on a background thread, so devInterface stays null until
        // this block reaches it.
        doAsync {
            devInterface = DeviceFUN(
                addActivity,
                dev.addressIP,
                34567,
                dev.login,
                dev.password,
                0,
                null,
                false,
                false,
            )
            devInterface?.let {
                it.setOnStateConnectionListener(object : IDevice.OnStateConnectionListener {
                    override fun onStateChanged(state: ConnectionState) {

                        when (state) {
                            // Each rejection retries login with the next default password, and
                            // dev.password keeps the last one tried. When nextDefaultPassword is
                            // null, the error is shown and no further login is attempted.
                            ConnectionState.WRONG_CREDENTIAL -> {
                                // Trying each password until its work.
                                addActivity.getNextDefaultPassword()?.let {
                                    password ->
                                    devInterface?.updatePassword(password)
                                    addActivity.dev.password = password
                                    devInterface?.login()
                                } ?: run {
                                    // Passwords are end - display error.
                                    error()
                                }
                                setConnected(false)
                                return
                            }
                            ConnectionState.CONNECTED -> {
                                setConnected(true)
                            }
                            ConnectionState.NO_CONNECTION -> {
                                error()
                                setConnected(false)
                            }
                            else -> return
                        }
                    }
                })
            }
            // login device.
            devInterface?.login()
        }
        super.onStart()
    }

    /**
     * Logs out only when connected. The listener is unregistered so later set results do not reach
     * a stopped fragment.
     */
    override fun onStop() {
        isChanged = false
        FunSupport.getInstance().removeOnFunDeviceJSONListener(this)
        if (isConnected) {
            devInterface?.logout()
            devInterface = null
        }
        setConnected(false)
        val addActivity = activity as EasyWifiAddDeviceActivity
        // Close the MAC connection to the device.
        val dev =  addActivity.dev
        // The activity and device are captured on the main thread so the background close does not
        // touch the fragment later.
        val addActivityCtx: Context = addActivity
        doAsync { MacResolver.getInstance(addActivityCtx).closeConnection(dev.addressMAC) }
        super.onStop()
    }

    /**
     * Until the change succeeds this returns false. The page then advances from
     * onDeviceSetJsonSuccess instead.
     */
    override fun onNext(): Boolean {
        requireView().findViewById<TextInputLayout>(R.id.password_confirm_block).error = null
        requireView().findViewById<TextInputLayout>(R.id.password_block).error = null
        val addActivity = activity as EasyWifiAddDeviceActivity
        val newPass = requireView().findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        val oldPass =requireView().findViewById<AppCompatEditText>(R.id.password_confirm_text).text.toString()
        return if (isChanged) true else {
            // Both fields must match. The old password sent is dev.password, the default that last
            // logged in.
            if (newPass == oldPass) {
                // Modify password request.
                modifyPassword(addActivity.dev.password, newPass)
            } else {
                val wrongPasswordError = getString(R.string.user_credentials_errors_current_password_is_incorrect)
                requireView().findViewById<TextInputLayout>(R.id.password_confirm_block).error = wrongPasswordError
            }
            false
        }
    }

    private fun modifyPassword(oldPassword: String, newPassword: String) {
        // Does nothing if login has not built devInterface yet or onStop has cleared it.
        devInterface?.let {it.changePassword(oldPassword, newPassword)}
    }

    fun error() {
        if (activity is EasyWifiAddDeviceActivity) {
            (activity as EasyWifiAddDeviceActivity).setError(R.string.user_credentials_errors_current_password_is_incorrect)
        }
    }
}
