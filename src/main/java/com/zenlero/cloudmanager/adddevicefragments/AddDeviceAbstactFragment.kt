/*
 * Serves as the base for add-device steps. onNext says whether the step may advance, and returns
 * true by default.
 */
package com.zenlero.cloudmanager.adddevicefragments

import androidx.fragment.app.Fragment

abstract class AddDeviceAbstactFragment : Fragment() {
    open fun onNext() : Boolean {
        return true
    }
}
