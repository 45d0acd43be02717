/*
 * Base for firmware update screens; next() is a no-op unless overridden.
 */
package com.zenlero.cloudmanager.firmwareupdatefragments

import androidx.fragment.app.Fragment

abstract class FirmwareAbstractFragment: Fragment() {
    open fun next() {
        // do nothing
    }
}
