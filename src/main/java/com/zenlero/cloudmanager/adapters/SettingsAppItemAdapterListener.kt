/*
 * Receives a tapped SettingsAppItem from a settings list.
 */
package com.zenlero.cloudmanager.adapters

interface SettingsAppItemAdapterListener {
    fun onTap(item: SettingsAppItem)
}
