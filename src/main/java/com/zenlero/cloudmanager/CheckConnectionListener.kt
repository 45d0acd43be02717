/*
 * Handles the result of a device connection attempt. On success it records the SDK type, then
 * either asks for the WifiKit channel count or saves the device and adds grid entries. On failure
 * it maps the error to a message shown on the UI thread.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.views.TimeBarView

internal class CheckConnectionListener(private val activity: VideoStreamActivity, private val dev: DeviceItem) : DeviceConnector.ConnectionListener {

    override fun onConnected(sdkType: SdkType) {
        activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = false
        activity.showError(false)
        dev.sdkType = sdkType.type

        // A WifiKit device with no known channel count cannot be laid out yet, so the user is
        // asked first and this method saves nothing.
        if (dev.sdkType == SdkType.WIFIKIT.type && dev.channels == 0) {
            activity.askUserWifiKitChannels()
        } else {
            activity.saveDevice(dev)
            activity.runOnUiThread {
                // Locks the shared device list while entries are added; the grid is rebuilt only
                // after the lock is released.
                synchronized(activity.devices) {
                    if (dev.sdkType == SdkType.WIFIKIT.type) {
                        activity.devices.add(dev)
                    } else {
                        // One grid item per channel, limited by the channels shown on a screen
                        val channelsCount = Math.min(activity.currentChannelsPerScreen, dev.channels)
                        for (i in 0 until channelsCount) {
                            val tempDev = DeviceItem()
                            tempDev.copyFrom(dev)
                            if (activity.currentItem is CloudDeviceItem) {
                                // Grid channels count from zero while camera_channel counts from
                                // one, so channel 0 takes the camera with camera_channel 1, and a
                                // missing camera leaves cloudID at 0. For example, 4 channels per
                                // screen and 8 device channels give entries 0 to 3.
                                tempDev.cloudID = (activity.currentItem as CloudDeviceItem).cameras.firstOrNull { camera -> camera.camera_channel == i + 1 }?.camera_id ?: 0
                            }
                            tempDev.channel = i
                            activity.devices.add(tempDev)
                        }
                    }
                }
                activity.createGrid()
            }
        }
    }

    override fun onError(connectionError: DeviceConnector.ConnectionError) {
        var resId = R.string.connection_errors_connection_error
        when (connectionError) {
            // These errors keep the generic connection-error message.
            DeviceConnector.ConnectionError.UNKNOWN_ERROR, DeviceConnector.ConnectionError.UNKNOWN_SDK, DeviceConnector.ConnectionError.NO_CONNECTION -> {
            }
            DeviceConnector.ConnectionError.WRONG_CREDENTIALS -> resId = R.string.connection_errors_bad_credentials
            DeviceConnector.ConnectionError.MAC_OFFLINE -> resId = R.string.connection_errors_offline
        }

        val tempId = resId
        activity.runOnUiThread { activity.showError(true, tempId) }
    }
}
