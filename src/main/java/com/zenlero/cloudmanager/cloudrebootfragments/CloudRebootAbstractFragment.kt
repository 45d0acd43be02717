/*
 * Abstract base fragment; its open next() does nothing until a subclass overrides it.
 */
package com.zenlero.cloudmanager.cloudrebootfragments

import androidx.fragment.app.Fragment

abstract class CloudRebootAbstractFragment : Fragment() {

    open fun next() {
    }

}
