package com.zenlero.cloudmanager.adapters

import com.zenlero.cloudmanager.devices.DeviceSettings

/**
 * One row of a device settings menu: the screen it opens and the title shown for it.
 */
data class SettingsItem(val id: DeviceSettings, val name: String)
