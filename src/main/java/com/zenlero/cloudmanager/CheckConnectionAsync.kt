/*
 * Connects one device in the background. It builds a DeviceConnector bound to the activity's video
 * surface and a CheckConnectionListener, then starts the connection. The outcome arrives only
 * through that listener.
 */
package com.zenlero.cloudmanager

import android.app.Activity
import com.app.jagles.view.JAGLDisplay
import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devicetree.DeviceItem
import org.jetbrains.anko.AnkoAsyncContext

internal class CheckConnectionAsync(private val dev: DeviceItem, private val activity: VideoStreamActivity) : (AnkoAsyncContext<VideoStreamActivity>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<VideoStreamActivity>) {
        val deviceConnector = DeviceConnector(
                dev,
                activity as Activity,
                activity.findViewById<JAGLDisplay>(R.id.surface_wifikit),
                CheckConnectionListener(activity, dev))
        deviceConnector.connect()
    }
}
