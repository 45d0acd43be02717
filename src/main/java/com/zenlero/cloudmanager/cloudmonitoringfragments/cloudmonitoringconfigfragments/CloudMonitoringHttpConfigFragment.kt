/*
 * Edits an HTTP station through a server URL field and a send-all-alarms switch. When the view is
 * created, onLoaded lets the owner call initValues, which fills the form from station. readValues
 * later returns a fresh HttpStation built from the form. initFragment makes the whole switch row
 * clickable. All of these methods call requireView and depend on station being an HttpStation.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.json.monitoring_services.HttpStation
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudmanager.R

class CloudMonitoringHttpConfigFragment : CloudMonitoringConfigAbstractFragment() {

    private val TAG = CloudMonitoringHttpConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cloud_monitoring_http_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This signals to the owner that the views now exist and the other methods may be called.
        onLoaded()
    }

    override fun initValues() {
        // This throws ClassCastException if the owner assigned another station subtype.
        val station = this.station as HttpStation

        // The server block is flagged only when the stored URL is empty, for example "" gives
        // true. The switch row is never flagged.
        needAlwaysShow = arrayListOf(
            Pair(requireView().findViewById<TextInputLayout>(R.id.http_server_block), station.serverURL.isEmpty()),
            Pair(requireView().findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block), false)
        )

        requireView().findViewById<AppCompatEditText>(R.id.http_server_text).setText(station.serverURL)
        requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked = station.sendAllAlarms
    }

    override fun readValues(): MonitoringStation {
        val it = station as HttpStation

        // A new object is returned instead of the current one being mutated, so station keeps its
        // old values until the owner replaces it.
        val station = HttpStation()

        station.serverURL = requireView().findViewById<AppCompatEditText>(R.id.http_server_text).text.toString()
        station.sendAllAlarms = requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked
        // These fields are not shown in the form and are carried over unchanged from the current
        // station.
        station.notificationsSuppressed = it.notificationsSuppressed
        station.templateSetId = it.templateSetId

        return station
    }

    override fun initFragment() {
        // A tap on the row flips the switch, so checked becomes unchecked and unchecked becomes
        // checked. readValues then reads whatever state results.
        requireView().findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block).setOnClickListener {
            val switcher = requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher)
            switcher.isChecked = !switcher.isChecked
        }
    }
}
