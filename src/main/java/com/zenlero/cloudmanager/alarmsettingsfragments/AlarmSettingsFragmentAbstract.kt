/*
 * Base class for the alarm settings pages; onNext returns true unless a subclass overrides it, as
 * the error page does.
 */
package com.zenlero.cloudmanager.alarmsettingsfragments

import androidx.fragment.app.Fragment

abstract class AlarmSettingsFragmentAbstract: Fragment() {
    open fun onNext(): Boolean {
        return true
    }
}
