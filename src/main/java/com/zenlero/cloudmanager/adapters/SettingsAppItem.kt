package com.zenlero.cloudmanager.adapters

/**
 * One row of the application settings menu: the page it opens and the title shown for it.
 */
data class SettingsAppItem(val id: ApplicationSettings, val name: String)
