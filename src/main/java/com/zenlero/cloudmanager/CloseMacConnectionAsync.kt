/*
 * Closes, on a background thread, the MacResolver connection held for one device's MAC address,
 * using the activity as the resolver's context.
 */
package com.zenlero.cloudmanager

import android.content.Context
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.MacResolver
import org.jetbrains.anko.AnkoAsyncContext

internal class CloseMacConnectionAsync(private val activity: VideoStreamActivity, private val device: DeviceItem?) : (AnkoAsyncContext<AnkoAsyncContext<VideoStreamActivity>>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<AnkoAsyncContext<VideoStreamActivity>>) {
        // The device must be non-null here; `!!` throws otherwise.
        MacResolver.getInstance(activity as Context).closeConnection(device!!.addressMAC)
    }
}
