/*
 * Reconnects the activity's devices for a grid view and runs as an Anko async block. Unless
 * connections are kept, it first closes every resolved MAC connection in parallel and waits for
 * all of them. It then removes duplicate devices by equality and prepares each unique one
 * asynchronously. The prepare callback copies the resolved IP and media port onto every equal
 * entry in activity.devices and, on success, passes the device and savedConnections to connectSdk.
 */
package com.zenlero.cloudmanager

import android.util.Log
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.MacResolver
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import java.util.ArrayDeque
import java.util.HashMap
import java.util.concurrent.Future

class GridConnectTask(private val keepConnections: Boolean, private val activity : VideoStreamActivity, private val savedConnections : HashMap<IDevice, DeviceConnection>) : (AnkoAsyncContext<VideoStreamActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<VideoStreamActivity>) {
        val asyncFutures = ArrayDeque<Future<*>>()

        if (!keepConnections) {
            for (i in activity.devices) {
                asyncFutures.add(ctx.doAsync {
                    val connection = MacResolver.getInstance(activity).getConnection(i.addressMAC)
                    if (connection != null) {
                        MacResolver.getInstance(activity).closeConnection(i.addressMAC)
                    }
                })
            }
            // Blocks until every close task has finished, so new connections are not prepared
            // while old ones are still closing; get() rethrows a failure from a close task.
            while (asyncFutures.isNotEmpty()) {
                asyncFutures.pop().get()
            }
        }

        // Filter only unique devices
        val uniqueDevices = mutableListOf<DeviceItem>()
        activity.devices.forEach {
            // The first occurrence wins, e.g. devices [A, B, A'] with A == A' give [A, B]; the
            // linear search makes this quadratic in the device count.
            if (uniqueDevices.firstOrNull { a -> it == a } == null) {
                uniqueDevices.add(it)
            }
        }

        uniqueDevices.forEach {
            // Kept in its own name so the inner lambdas, which reuse it, still see this device.
            val tmp = it
            ctx.doAsync {
                Log.e(activity.TAG, "prepareConnection before " + tmp.addressMAC + " " + tmp.addressIP + ":" + tmp.mediaPort)
                activity.prepareConnection(tmp) { success ->
                    activity.devices.filter { it == tmp }.forEach { m ->
                        m.addressIP = tmp.addressIP
                        m.mediaPort = tmp.mediaPort
                    }

                    // A failed preparation is only logged; this task does not retry it.
                    if (success) {
                        Log.e(activity.TAG, "prepareConnection success! " + tmp.addressMAC + " " + tmp.addressIP + ":" + tmp.mediaPort)
                        activity.connectSdk(tmp, savedConnections)
                    } else {
                        Log.e(activity.TAG, "prepareConnection error! " + tmp.addressMAC)
                    }
                }
            }
        }
    }
}
