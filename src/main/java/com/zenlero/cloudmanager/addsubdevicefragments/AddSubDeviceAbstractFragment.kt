/*
 * Empty Fragment base that the add-sub-device step fragments extend.
 */
package com.zenlero.cloudmanager.addsubdevicefragments

import androidx.fragment.app.Fragment

abstract class AddSubDeviceAbstractFragment: Fragment() {
}
