/*
 * Shows the last screen of the wizard. On each start it asks the host activity to show its bottom
 * card and mark the flow as done.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R

class EasyWifiStepFinal : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiStepFinal::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.easywifi_done_stepfinal, container, false)
    }

    override fun onStart() {
        // The cast requires the host to be EasyWifiAddDeviceActivity; any other host throws a
        // ClassCastException.
        var act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        act.run {
            showBottomCardView(true)
            setDone()
        }
        super.onStart()
    }
}
