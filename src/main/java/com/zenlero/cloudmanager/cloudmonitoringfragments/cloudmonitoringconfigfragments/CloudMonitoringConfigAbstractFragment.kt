/*
 * Base class for fragments that each edit one kind of monitoring station. The owner sets station
 * and then calls initValues to fill the views, and later calls readValues to build a new station
 * from them. Subclasses call onLoaded once their view exists. needAlwaysShow pairs views with a
 * flag that the subclass computes.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment

import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation

abstract class CloudMonitoringConfigAbstractFragment : Fragment() {
    lateinit var ctx: Context

    var needAlwaysShow = ArrayList<Pair<View, Boolean>>()
    var station: MonitoringStation = MonitoringStation()

    var onLoaded = {}

    abstract fun initValues()
    abstract fun readValues(): MonitoringStation
    abstract fun initFragment()

    open fun readonly(): Boolean {
        return false
    }
}
