/*
 * Edits an Evalink station through a form with bearer, company ID and device ID text fields and a
 * send-all-alarms switch. The view is inflated first, and onLoaded then tells the owner that views
 * can be looked up. After that, initValues copies the current station into the form and readValues
 * builds a new EvalinkStation from it. Both methods use requireView, so they must run after
 * onViewCreated. Fields that have no widget are copied over from the current station.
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
import com.zenlero.cloudapi.json.monitoring_services.EvalinkStation
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudmanager.R

class CloudMonitoringEvalinkConfigFragment : CloudMonitoringConfigAbstractFragment() {

    private val TAG = CloudMonitoringEvalinkConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cloud_monitoring_evalink_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after the view has been created, so anything the owner does in onLoaded can
        // safely reach requireView through initValues or readValues.
        onLoaded()
    }

    override fun initValues() {
        // This cast throws ClassCastException unless the owner has set station to an
        // EvalinkStation before calling this.
        val station = this.station as EvalinkStation

        // The flag is true when the stored value is empty. A station with a blank bearer gives
        // (bearer block, true), while the switch block always gets false.
        needAlwaysShow = arrayListOf(
            Pair(requireView().findViewById<TextInputLayout>(R.id.evalink_bearer_block), station.bearer.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.evalink_companyId_block), station.companyId.isEmpty()),
            Pair(requireView().findViewById<TextInputLayout>(R.id.evalink_deviceId_block), station.deviceId.isEmpty()),
            Pair(requireView().findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block), false),
        )

        requireView().findViewById<AppCompatEditText>(R.id.evalink_bearer_text).setText(station.bearer)
        requireView().findViewById<AppCompatEditText>(R.id.evalink_companyId_text).setText(station.companyId)
        requireView().findViewById<AppCompatEditText>(R.id.evalink_deviceId_text).setText(station.deviceId)
        requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked = station.sendAllAlarms
    }

    override fun readValues(): MonitoringStation {
        // The current station is captured under another name before the local station shadows the
        // property, so the carried-over fields can still be read.
        val it = station as EvalinkStation

        val station = EvalinkStation()

        station.bearer = requireView().findViewById<AppCompatEditText>(R.id.evalink_bearer_text).text.toString()
        station.companyId = requireView().findViewById<AppCompatEditText>(R.id.evalink_companyId_text).text.toString()
        station.deviceId = requireView().findViewById<AppCompatEditText>(R.id.evalink_deviceId_text).text.toString()
        station.sendAllAlarms = requireView().findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked
        // Neither value has a widget here, so both are copied from the current station. Without
        // this, saving the form would drop them.
        station.notificationsSuppressed = it.notificationsSuppressed
        station.templateSetId = it.templateSetId

        return station
    }

    override fun initFragment() {
        // No listeners are set, so tapping the switch row does not toggle the switch as it does in
        // the HTTP and OI forms.
        return
    }
}
