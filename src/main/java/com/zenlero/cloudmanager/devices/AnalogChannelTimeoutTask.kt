/*
 * Runnable that tells the device's settings listener, if one is set, about a timeout.
 */
package com.zenlero.cloudmanager.devices

class AnalogChannelTimeoutTask (private val device: DeviceFUN) : Runnable {
    override fun run() {
        device.settingsListener?.onTimeout()
    }
}
