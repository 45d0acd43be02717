/*
 * Base settings page whose onNext returns true unless overridden.
 */
package com.zenlero.cloudmanager.applicationsettingsfragments

import androidx.fragment.app.Fragment

abstract class ApplicationSettingsAbstractFragment : Fragment() {
    open fun onNext(): Boolean {
        return true
    }
}
