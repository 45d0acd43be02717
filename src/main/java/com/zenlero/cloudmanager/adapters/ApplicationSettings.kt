/*
 * Names the groups of application settings, from all settings to push.
 */
package com.zenlero.cloudmanager.adapters

enum class ApplicationSettings {
    ALL_SETTINGS,
    VIDEO_SETTIGNS,
    PTZ_SETTINGS,
    SECURITY_SETTINGS,
    PUSH_SETTINGS,
}
