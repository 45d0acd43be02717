/*
 * Handles SDK login callbacks for one DeviceFUN and ignores events for any other device. On
 * success it creates the intercom, marks the device logged in and reports CONNECTED. It then
 * registers the disconnection listener on a background thread. On failure it maps the error code
 * to a connection state and reports that state.
 */
package com.zenlero.cloudmanager.devices

import android.util.Log

import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceLoginListener
import com.sdk.funsdk.funsupport.FunSupport
import com.sdk.funsdk.funsupport.utils.TalkManager

import org.jetbrains.anko.doAsync

class DeviceLoginListener(private val device: DeviceFUN) : OnFunDeviceLoginListener {

    override fun onDeviceLoginSuccess(funDevice: Device?) {
        Log.e(device.TAG, "LOGINED!")

        // Callbacks can arrive for other devices, so only events matching device.dev are acted on.
        if (funDevice != null && funDevice == device.dev) {
            Log.e(device.TAG, "LOGIN!" + funDevice.getChannel() + " " + device.mChannel)

            device.mIntercom = TalkManager(funDevice)
            device.logged = true

            device.onStateConnectionListener?.onStateChanged(state = ConnectionState.CONNECTED)

            doAsync {
                FunSupport.getInstance().registerOnFunDeviceDisconnectionListener(device.onFunDeviceDisconnectionListener)
            }
        }
    }

    override fun onDeviceLoginFailed(funDevice: Device?, errCode: Int?) {
        Log.e(device.TAG, "onDeviceLoginFailed ;" + errCode + "!")


        if (funDevice != null && funDevice == device.dev) {
            Log.e(device.TAG, "onDeviceLoginFailed " + device.dev + "!")

            // Codes -11302 and -11301 become WRONG_CREDENTIAL; any other code, null included,
            // becomes NO_CONNECTION.
            val state = errCode.let {
                when (it) {
                    -11302, -11301 -> ConnectionState.WRONG_CREDENTIAL
                    else -> ConnectionState.NO_CONNECTION
                }
            }

            device.onStateConnectionListener?.onStateChanged(state = state)
        }
    }
}
