/*
 * Edits an OI station through a client number field, a server URL field and a send-all-alarms
 * switch. The owner waits for onLoaded before calling initValues, which writes station into the
 * form. readValues reads the form back into a new OIStation. initFragment makes the switch row
 * toggle the switch. All of these need the view to exist and station to be an OIStation.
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
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudapi.json.monitoring_services.OIStation
import com.zenlero.cloudmanager.R

class CloudMonitoringOIConfigFragment : CloudMonitoringConfigAbstractFragment() {

    private val TAG = CloudMonitoringOIConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cloud_monitoring_oi_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This lets the owner know the views are ready for initValues and initFragment.
        onLoaded()
    }

    override fun initValues() {
        // This throws ClassCastException if station is not an OIStation.
        val station = this.station as OIStation

        // The client number block is always flagged true, whatever its value. The server block is
        // flagged only for an empty URL, and the switch row never is.
        needAlwaysShow = arrayListOf(
            Pair(requireView().findViewById<TextInputLayout>(R.id.oi_client_number_block), true),
            Pair(requireView().findViewById<TextInputLayout>(R.id.oi_server_block), station.serverURL.isEmpty()),
            Pair(requireView().findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block), false),
        )

        // The client number is shown through toString.
        requireView().findViewById<AppCompatEditText>(R.id.oi_client_number_text).setText(station.clientNumber.toString())
        requireView().findViewById<AppCompatEditText>(R.id.oi_server_text).setText(station.serverURL)
        requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked = station.sendAllAlarms
    }

    override fun readValues(): MonitoringStation {
        val it = station as OIStation

        val station = OIStation()

        // The text is stored exactly as typed. An empty field gives an empty string, and no
        // parsing or validation happens here.
        station.clientNumber = requireView().findViewById<AppCompatEditText>(R.id.oi_client_number_text).text.toString()
        station.serverURL = requireView().findViewById<AppCompatEditText>(R.id.oi_server_text).text.toString()
        station.sendAllAlarms = requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked
        // These have no widget in this form and are carried over from the current station.
        station.notificationsSuppressed = it.notificationsSuppressed
        station.templateSetId = it.templateSetId

        return station
    }

    override fun initFragment() {
        // Tapping anywhere on the row inverts the switch, for example from unchecked to checked.
        // readValues picks up that state.
        requireView().findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block).setOnClickListener {
            val switcher = requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher)
            switcher.isChecked = !switcher.isChecked
        }
    }
}
