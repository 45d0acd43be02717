/*
 * Forwards each battery report, as percent and supply type, straight to the function given at
 * construction.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.ITuyaInterface

class BatteryIndicatorListener(private val updateBatteryIndicator: (value: Int, supply: ITuyaInterface.SupplyType) -> Unit) : ITuyaInterface.BatteryListener {
    override fun onBatteryState(percent: Int, supplyType: ITuyaInterface.SupplyType) {
        updateBatteryIndicator(percent, supplyType)
    }

}
