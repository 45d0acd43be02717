/*
 * Supplies the address, credentials and name step fragments to the base add-device wizard, along
 * with the DeviceItem those steps fill in. When addDevice runs, the item is attached to its
 * parent's children, the device list is saved, and the activity finishes with result 1.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.adddevicefragments.AddDeviceAddressStep1
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceCredentialsStep2
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceNameStep3
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class AddDeviceActivity : AddDeviceActivityAbstract() {
    private val TAG = AddDeviceActivity::class.qualifiedName
    var dev: DeviceItem = DeviceItem()

    override fun addDevice(){
        // If parent or its children list is null, nothing is attached, but saving and finishing
        // still happen.
        dev.parent?.children?.add(this.dev)
        AppSettings.getInstance(this).saveDevices()
        setResult(1)
        hideKeyboard(this)
        finish()
    }

    override fun initFragmentList(){
        fragments = listOf(
                AddDeviceAddressStep1(), // default start step
                AddDeviceCredentialsStep2(),
                AddDeviceNameStep3())
    }
    override fun getDevice(): DeviceItem{
        return dev
    }
}
