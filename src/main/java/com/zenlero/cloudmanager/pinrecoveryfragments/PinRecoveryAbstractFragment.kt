/*
 * Base for PIN recovery steps: a host-set controls callback and an overridable onNext.
 */
package com.zenlero.cloudmanager.pinrecoveryfragments

import androidx.fragment.app.Fragment

abstract class PinRecoveryAbstractFragment : Fragment()
{
    var onShowBottomControls: (Boolean) -> Unit = {}

    open fun onNext(): Boolean {
        return true
    }
}
