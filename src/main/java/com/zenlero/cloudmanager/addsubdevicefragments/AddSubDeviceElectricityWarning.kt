package com.zenlero.cloudmanager.addsubdevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudmanager.R

/**
 * First page of the wizard: a mains voltage warning; the host's next button moves on.
 */
class AddSubDeviceElectricityWarning : AddSubDeviceAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_sub_device_electricity_warning, container, false)
    }
}
