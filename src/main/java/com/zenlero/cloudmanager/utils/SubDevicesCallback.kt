/*
 * Serves as a (success, home) callback that gathers the devices in a home whose parentId equals
 * devId and hands them to onFound as TuyaDeviceItem entries.
 */
package com.zenlero.cloudmanager.utils

import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.tuya.smart.home.sdk.bean.HomeBean

internal class SubDevicesCallback(
    private val onFound: (List<TuyaDeviceItem>) -> Unit,
    private val devId: String,
    private val manager: TuyaManager
) : (Boolean, HomeBean?) -> Unit {
    override fun invoke(success: Boolean, bean: HomeBean?) {
        // On failure or a null home, onFound is never called, so the caller gets no answer at all.
        if (success && bean != null) {
            // Only devices attached to the given parent (gateway) device
            val subDevices = bean.deviceList.filter { it.parentId == devId }
            // For a home with three devices where two have parentId equal to devId, onFound gets a
            // two-element list; with none, it gets an empty list.
            val children = subDevices.map {
                val d = TuyaDeviceItem()
                d.isOnline = it.isOnline
                d.tuyaId = it.devId
                d.name = it.name
                // Every child gets exactly one channel, whatever its product.
                d.channels = 1
                d.sdkType = SdkType.TUYA.type
                // The app's device type comes from the manager's mapping of the product id.
                d.deviceType = manager.tuyaProductIDToZenleroType(it.productId)
                d
            }
            onFound(children)
        }
    }
}
