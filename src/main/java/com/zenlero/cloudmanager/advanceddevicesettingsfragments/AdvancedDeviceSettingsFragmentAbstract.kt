/*
 * Base for the advanced device settings fragments, with an overridable title, a next-step flag and
 * a close hook.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import androidx.fragment.app.Fragment

abstract class AdvancedDeviceSettingsFragmentAbstract : Fragment() {

    open var settingsTitle = ""
    open fun onNext(): Boolean = true

    open fun close() {}
}
