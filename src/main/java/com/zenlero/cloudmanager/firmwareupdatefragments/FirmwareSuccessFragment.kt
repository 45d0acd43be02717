package com.zenlero.cloudmanager.firmwareupdatefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudmanager.R

/**
 * Shown once the upgrade has finished. The host hides its bottom bar here and reports success when
 * it is closed while this page is on screen.
 */
class FirmwareSuccessFragment : FirmwareAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.firmware_success_fragment, container, false)
    }
}
