/*
 * Base for device settings fragments: subclasses fill their widgets from externalDevice in
 * initValues, wire listeners in initFragment, and build a new device from the widgets in
 * readValues.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.zenlero.cloudapi.json.ExternalDevice

abstract class CloudExternalDeviceConfigAbstractFragment : Fragment() {
    lateinit var ctx: Context
    /**
     * Each pair holds a view and a flag; subclasses set the flag to true when the matching field
     * of externalDevice is empty.
     */
    var needAlwaysShow = ArrayList<Pair<View, Boolean>>()

    var externalDevice = ExternalDevice();
    var onLoaded: () -> Unit = {};

    open fun readonly(): Boolean { return false; }
    abstract fun readValues(): ExternalDevice;
    open fun validate(): Boolean { return true }

    abstract fun initFragment();

    abstract fun initValues();
}
