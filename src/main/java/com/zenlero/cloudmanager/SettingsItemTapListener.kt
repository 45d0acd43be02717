/*
 * Forwards each tap on a settings row to the activity's selectFragment, which picks the screen for
 * that item.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.adapters.SettingsItemAdapterListener

class  SettingsItemTapListener(

    private val activity: AdvancedDeviceSettingsActivity
) : SettingsItemAdapterListener {
    override fun onTap(item: SettingsItem) {
        activity.selectFragment(item)
    }
}
