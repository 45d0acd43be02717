/*
 * Edits a Patriot station through four text fields: user, password, client number and server URL.
 * After onLoaded, the owner calls initValues to copy station into the fields and later calls
 * readValues to get a new PatriotStation. Only the four text values come from the form. The
 * send-all-alarms flag, notification suppression and template set are copied from the current
 * station. Every method calls requireView, so all of them need the view to have been created.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudapi.json.monitoring_services.PatriotStation
import com.zenlero.cloudmanager.R

class CloudMonitoringPatriotConfigFragment : CloudMonitoringConfigAbstractFragment() {

    private val TAG = CloudMonitoringPatriotConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cloud_monitoring_patriot_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This hands control to the owner once requireView is usable.
        onLoaded()
    }

    override fun initValues() {
        // This fails with ClassCastException unless station is a PatriotStation.
        val station = this.station as PatriotStation

        // Each block is flagged when its stored value is empty. A station with only a server URL
        // filled in flags the user, password and client number blocks but not the server block.
        needAlwaysShow = arrayListOf(
            Pair(requireView().findViewById<TextInputLayout>(R.id.patriot_user_block), station.user.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.patriot_password_block), station.password.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.patriot_client_number_block), station.clientNo.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.patriot_server_block), station.serverURL.isEmpty()),
        )

        requireView().findViewById<AppCompatEditText>(R.id.patriot_user_text).setText(station.user)
        requireView().findViewById<AppCompatEditText>(R.id.patriot_password_text).setText(station.password)
        requireView().findViewById<AppCompatEditText>(R.id.patriot_client_number_text).setText(station.clientNo)
        requireView().findViewById<AppCompatEditText>(R.id.patriot_server_text).setText(station.serverURL)
    }

    override fun readValues(): MonitoringStation {
        // The current station is kept under another name so its carried-over fields can be read
        // after shadowing.
        val it = station as PatriotStation

        val station = PatriotStation()

        station.user = requireView().findViewById<AppCompatEditText>(R.id.patriot_user_text).text.toString()
        station.password = requireView().findViewById<AppCompatEditText>(R.id.patriot_password_text).text.toString()
        station.clientNo = requireView().findViewById<AppCompatEditText>(R.id.patriot_client_number_text).text.toString()
        station.serverURL = requireView().findViewById<AppCompatEditText>(R.id.patriot_server_text).text.toString()
        // The form has no switch, so sendAllAlarms keeps the current station's value and is not
        // reset.
        station.sendAllAlarms = it.sendAllAlarms
        station.notificationsSuppressed = it.notificationsSuppressed
        station.templateSetId = it.templateSetId

        return station
    }

    override fun initFragment() {
        // There are no listeners to attach for this form.
        return
    }
}
