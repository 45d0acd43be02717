/*
 * Reacts to connection state changes of the device that logged in for a set of views. CONNECTED
 * and RECONNECTED count as success; any other state shows an error, with a specific message for
 * wrong credentials. On success the offline look is cleared and the views are attached to
 * firstDev's connection and started. The splitter state and controls are then set to match how
 * many views the activity shows.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.views.TimeBarView

internal class DeviceStateListener(private val activity: VideoStreamActivity,
                                   private val newDevInterfaces: ArrayList<IDevice?>,
                                   private val firstDev: IDevice,
                                   private val quality: Boolean) : IDevice.OnStateConnectionListener {

    override fun onStateChanged(state: ConnectionState) {
        val isError = state != ConnectionState.CONNECTED && state != ConnectionState.RECONNECTED
        if (isError) {
            var errorResID = R.string.connection_errors_connection_error
            when (state) {
                ConnectionState.WRONG_CREDENTIAL -> errorResID = R.string.connection_errors_bad_credentials
                else -> {
                }
            }
            activity.showError(true, errorResID)
        } else {
            // A disabled time bar means the screen was offline before this state arrived.
            val isOffline = activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled
            activity.showError(false)
            if (isOffline) {
                activity.runOnUiThread {
                    // isError is false in this branch, so this re-enables the time bar.
                    activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = isError
                    activity.showFishEyeIfNeed()
                    activity.showFishEyeMenuIfNeed()
                    activity.cleanFishEyeType()
                    activity.showCloudPlaybackIfNeed()
                }
            }

            // Streams start on CONNECTED, but on RECONNECTED only after an offline spell; a
            // RECONNECTED while online leaves the running views untouched.
            if (state != ConnectionState.RECONNECTED || isOffline) {
                for (device in newDevInterfaces) {
                    // Each view is attached to firstDev's connection before play and time-shift
                    // start.
                    device?.shareConnectWith(firstDev)
                    device?.play(quality)
                    device?.initTimeShift()

                    if (activity.currentItem is CloudDeviceItem) {
                        activity.currentFragment.hidePreview(device?.getView())
                    }
                }

                activity.runOnUiThread {
                    // Branches on the activity's full view list, not on newDevInterfaces. One view
                    // means LIVE, or LIVE_MULTI with archive loading for WifiKit. Several views
                    // mean LIVE_MULTI with a live timeline and selection on.
                    if (activity.devInterfaces.size == 1) {
                        activity.currentFragment.selectedChild = 0
                        activity.currentFragment.selectionEnabled = activity.currentFragment.childCount > 1
                        activity.setTimelineButtonsEnabled(true)
                        activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false)

                        // The single entry must be non-null; `!!` throws otherwise.
                        val dev: IDevice = activity.devInterfaces[0]!!
                        if (dev is DeviceWifiKit) {
                            activity.state = VideoStreamActivity.SplitterState.LIVE_MULTI
                            activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                            activity.currentFragment.selectionEnabled = true
                            activity.loadArchive()
                        } else {
                            activity.state = VideoStreamActivity.SplitterState.LIVE
                            // The landscape menu is shown only for a single non-WifiKit view in
                            // landscape mode.
                            if (activity.isLandscapeMode) {
                                activity.showLandscapeMenu()
                            }
                        }
                        // A Tuya doorbell shown alone has its sound switched on.
                        if (dev is DeviceTuya) {
                            if (dev.getDeviceType() == DeviceType.DOORBELL.type) {
                                activity.switchSound(true)
                            }
                        }

                        activity.showFishEyeIfNeed()
                        activity.showFishEyeMenuIfNeed()
                        activity.cleanFishEyeType()
                        activity.showCloudPlaybackIfNeed()
                    } else {
                        activity.state = VideoStreamActivity.SplitterState.LIVE_MULTI
                        activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                        activity.currentFragment.selectionEnabled = true
                    }
                }
            }
        }
    }
}
