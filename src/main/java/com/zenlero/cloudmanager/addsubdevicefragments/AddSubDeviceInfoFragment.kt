package com.zenlero.cloudmanager.addsubdevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudmanager.R

/**
 * Tells the user to put the sub-device into pairing mode; the host's next button starts the search.
 */
class AddSubDeviceInfoFragment : AddSubDeviceAbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_sub_device_info_fragment, container, false)
    }
}
