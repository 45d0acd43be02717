/*
 * Receives a tapped SettingsItem from a settings list.
 */
package com.zenlero.cloudmanager.adapters

interface SettingsItemAdapterListener {
    fun onTap(item: SettingsItem)
}
