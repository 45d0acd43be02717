/*
 * Base for add-view wizard steps; onNext returns true unless overridden.
 */
package com.zenlero.cloudmanager.addviewfragments

import androidx.fragment.app.Fragment

abstract class AddViewAbstactFragment : Fragment() {

    open fun onNext():  Boolean{
        return true
    }

}
