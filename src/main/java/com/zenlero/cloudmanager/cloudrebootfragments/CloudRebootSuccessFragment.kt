package com.zenlero.cloudmanager.cloudrebootfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Shown once the device has restarted. The host hides its bottom bar here and reports success when
 * it is closed while this page is on screen.
 */
class CloudRebootSuccessFragment : CloudRebootAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.zenlero.cloudmanager.R.layout.cloud_reboot_success_fragment, container, false)
    }
}
