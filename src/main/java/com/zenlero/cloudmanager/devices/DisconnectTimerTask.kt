/*
 * Timer task that reports NO_CONNECTION only if the device's disconnectNeedShowError flag is still
 * set when it runs.
 */
package com.zenlero.cloudmanager.devices

import java.util.TimerTask

class DisconnectTimerTask (private val device: DeviceFUN) : TimerTask() {
    override fun run() {
        synchronized(device.disconnectNeedShowError) {
            if (device.disconnectNeedShowError) {
                // The flag is cleared before reporting, so a later run reports nothing until the
                // flag is set again.
                device.disconnectNeedShowError = false
                device.onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
            }
        }
    }
}
