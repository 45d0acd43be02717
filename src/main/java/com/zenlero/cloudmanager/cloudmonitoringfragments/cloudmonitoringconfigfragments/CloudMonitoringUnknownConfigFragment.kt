/*
 * A config screen for an UnknownMonitoringStation. It inflates its own layout, reports itself as
 * read-only, leaves its initFragment and initValues hooks empty, and returns an empty station from
 * readValues.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudapi.json.monitoring_services.UnknownMonitoringStation
import com.zenlero.cloudmanager.R

/**
 * A simple [Fragment] subclass.
 */

class CloudMonitoringUnknownConfigFragment : CloudMonitoringConfigAbstractFragment() {
    private val TAG: String? = CloudMonitoringUnknownConfigFragment::class.qualifiedName

    override fun readonly() = true
    var type: String = ""

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cloud_monitoring_unknown_config_fragment, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        onLoaded()
    }

    /**
     * Both hooks are empty, so nothing is copied into the layout and no listeners are set.
     */
    override fun initFragment(){}
    override fun initValues(){}

    /**
     * Each call returns a new, empty UnknownMonitoringStation and never reads station, so nothing
     * from the displayed station is returned.
     */
    override fun readValues(): MonitoringStation {
        return UnknownMonitoringStation()
    }
}
