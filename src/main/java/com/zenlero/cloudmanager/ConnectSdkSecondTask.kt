/*
 * Starts playback for a set of device views that share one login. If a saved connection exists for
 * a device with the same hash as firstDev, each new view reuses it and the splitter state is set
 * directly. Otherwise a DeviceStateListener is attached and firstDev logs in, and that listener
 * does the same setup once connected. UI changes are posted to the UI thread.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.views.TimeBarView
import org.jetbrains.anko.AnkoAsyncContext

internal class ConnectSdkSecondTask(private val savedConnections: HashMap<IDevice, DeviceConnection>,
                               private val activity: VideoStreamActivity,
                               private val newDevInterfaces: ArrayList<IDevice?>,
                               private val quality: Boolean,
                               private val firstDev: IDevice) : (AnkoAsyncContext<VideoStreamActivity>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<VideoStreamActivity>) {

        // Reuse a saved connection of the same device if there is one, otherwise log in anew
        savedConnections.keys.firstOrNull { firstDev.hash() == it?.hash() }?.let { existDevice ->
            val isOffline = activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled
            activity.runOnUiThread { activity.showError(false) }
            if (isOffline) {
                activity.runOnUiThread {
                    activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = false
                    activity.showFishEyeIfNeed()
                    activity.showFishEyeMenuIfNeed()
                    activity.cleanFishEyeType()
                    activity.showCloudPlaybackIfNeed()
                }
            }

            for (device in newDevInterfaces) {
                // Each view uses the saved connection, or a new DeviceConnection if the map holds
                // none for that key, before play and time-shift start.
                device?.useConnection(savedConnections[existDevice] ?: DeviceConnection())
                device?.play(quality)
                device?.initTimeShift()

                if (activity.currentItem is CloudDeviceItem) {
                    activity.currentFragment.hidePreview(device?.getView())
                }
            }

            activity.runOnUiThread {
                // A single view gets LIVE, with the timeline out of live mode and selection only
                // if the fragment has several children. A single WifiKit view, or several views,
                // get LIVE_MULTI with a live timeline and selection on.
                if (activity.devInterfaces.size == 1) {
                    activity.currentFragment.selectedChild = 0
                    activity.currentFragment.selectionEnabled = activity.currentFragment.childCount > 1
                    activity.setTimelineButtonsEnabled(true)
                    activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false)

                    if (activity.devInterfaces[0] is DeviceWifiKit) {
                        activity.state = VideoStreamActivity.SplitterState.LIVE_MULTI
                        activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                        activity.currentFragment.selectionEnabled = true
                        activity.loadArchive()
                    } else {
                        activity.state = VideoStreamActivity.SplitterState.LIVE
                    }
                } else {
                    activity.state = VideoStreamActivity.SplitterState.LIVE_MULTI
                    activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                    activity.currentFragment.selectionEnabled = true
                }
            }
        } ?: run {
            // With no saved connection, the listener finishes the setup once login reports a
            // state.
            firstDev.setOnStateConnectionListener(DeviceStateListener(activity, newDevInterfaces, firstDev, quality))
            firstDev.login()
        }
    }
}
