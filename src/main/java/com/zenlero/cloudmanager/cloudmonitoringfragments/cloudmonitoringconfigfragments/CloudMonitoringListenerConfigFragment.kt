/*
 * Edits a listener station through two text fields, one for the base indicator and one for the
 * tenant indicator. After the view is created, onLoaded lets the owner fill the form with
 * initValues. readValues builds a new ListenerStation from the two fields and copies the remaining
 * values from the current station. Nothing here sets sendAllAlarms, and the form has no switch.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.json.monitoring_services.ListenerStation
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudmanager.R

class CloudMonitoringListenerConfigFragment : CloudMonitoringConfigAbstractFragment() {

    private val TAG = CloudMonitoringListenerConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cloud_monitoring_listener_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after inflation so that the owner can use requireView-based methods from here on.
        onLoaded()
    }

    override fun initValues() {
        // This requires station to be a ListenerStation, otherwise ClassCastException is thrown.
        val station = this.station as ListenerStation

        // Each block is flagged when its stored indicator is empty. An empty tenant indicator with
        // a filled base indicator flags only the tenant block.
        needAlwaysShow = arrayListOf(
            Pair(requireView().findViewById<TextInputLayout>(R.id.listener_base_indicator_block), station.baseindicator.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.listener_tenant_indicator_block), station.tenantindicator.isEmpty()),
        )

        requireView().findViewById<AppCompatEditText>(R.id.listener_base_indicator_text).setText(station.baseindicator)
        requireView().findViewById<AppCompatEditText>(R.id.listener_tenant_indicator_text).setText(station.tenantindicator)


    }

    override fun readValues(): MonitoringStation {
        // The current station is read before the local name shadows it.
        val it = station as ListenerStation

        val station = ListenerStation()

        station.baseindicator = requireView().findViewById<AppCompatEditText>(R.id.listener_base_indicator_text).text.toString()
        station.tenantindicator = requireView().findViewById<AppCompatEditText>(R.id.listener_tenant_indicator_text).text.toString()
        station.notificationsSuppressed = it.notificationsSuppressed
        station.templateSetId = it.templateSetId
        // The server URL has no field in this form, so it is copied from the current station to
        // keep it unchanged.
        station.serverURL = it.serverURL

        return station
    }

    override fun initFragment() {
        // No listeners are needed because there is no switch row.
        return
    }
}
