/*
 * Stands in for devices without their own form: it shows a fixed layout, reports itself as
 * read-only, and returns an empty UnknownExternalDevice from readValues.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudapi.json.ExternalDevice
import com.zenlero.cloudapi.json.UnknownExternalDevice
import com.zenlero.cloudmanager.R

class CloudExternalDeviceUnknownConfigFragment : CloudExternalDeviceConfigAbstractFragment() {
    private val TAG = CloudExternalDeviceUnknownConfigFragment::class.qualifiedName

    var type: String = "";

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.cloud_external_device_unknown_config_fragment, container, false)

        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // It signals the host once the layout is inflated, the same way the Satel form does.
        onLoaded();
    }

    override fun initValues() {}

    /**
     * Always true, so hosts that check readonly() treat this form as not editable.
     */
    override fun readonly(): Boolean { return true}

    override fun readValues(): ExternalDevice {
        // Each call returns a new, empty device, because this form has no inputs to read from.
        return UnknownExternalDevice();
    }

    override fun initFragment() {}
}
