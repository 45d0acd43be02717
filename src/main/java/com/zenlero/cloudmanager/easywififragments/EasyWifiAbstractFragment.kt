/*
 * Base class for the wizard steps, whose onNext reports true unless a subclass overrides it.
 */
package com.zenlero.cloudmanager.easywififragments

import androidx.fragment.app.Fragment

abstract class EasyWifiAbstractFragment : Fragment() {
    open fun onNext(): Boolean {
        return true
    }
}
