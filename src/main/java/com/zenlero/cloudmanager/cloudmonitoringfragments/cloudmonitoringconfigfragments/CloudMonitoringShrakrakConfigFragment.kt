/*
 * Edits a Shrakrak monitoring station: its client number, server URL and send-all-alarms flag. It
 * uses the same sequence as the SMTP fragment: onViewCreated calls onLoaded, initValues fills the
 * fields from the station, initFragment wires the row tap, and readValues builds a new
 * ShrakrakStation from the fields. The station must be a ShrakrakStation, because both initValues
 * and readValues cast it.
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
import com.zenlero.cloudapi.json.monitoring_services.ShrakrakStation
import com.zenlero.cloudmanager.R

/**
 * A simple [Fragment] subclass.
 */
class CloudMonitoringShrakrakConfigFragment : CloudMonitoringConfigAbstractFragment() {
    private val TAG: String? = CloudMonitoringShrakrakConfigFragment::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cloud_monitoring_shrakrak_config_fragment, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onLoaded()
    }

    override fun initValues() {
        val origin = station as ShrakrakStation

        // The client number block is always paired with true. The server block gets true only when
        // serverURL is empty, and the switch row gets false.
        needAlwaysShow = arrayListOf(
                view!!.findViewById<TextInputLayout>(R.id.shrakrak_client_number_block) to true,

                view!!.findViewById<TextInputLayout>(R.id.shrakrak_server_block) to (origin.serverURL.isEmpty()),

                view!!.findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block) to false
                )

        // clientNumber is numeric, so it is shown through toString; a stored 0 appears as "0", not
        // as an empty field.
        view!!.findViewById<AppCompatEditText>(R.id.shrakrak_client_number_text).setText(origin.clientNumber.toString())
        view!!.findViewById<AppCompatEditText>(R.id.shrakrak_server_text).setText(origin.serverURL)
        view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked = origin.sendAllAlarms
    }

    override fun readValues(): MonitoringStation {
        // The original is read only to carry over the values that this screen does not edit.
        val origin = station as ShrakrakStation
        return ShrakrakStation().apply {
            // Empty or non-digit text such as "" or "12a" reads as 0, the number's empty value.
            // "0042" reads as 42.
            clientNumber = view!!.findViewById<AppCompatEditText>(R.id.shrakrak_client_number_text).text.toString().toLongOrNull() ?: 0
            serverURL = view!!.findViewById<AppCompatEditText>(R.id.shrakrak_server_text).text.toString()
            sendAllAlarms = view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked

            // Neither value has a field here, so both are copied from the original; otherwise they
            // would keep the defaults of ShrakrakStation().
            notificationsSuppressed = origin.notificationsSuppressed
            templateSetId = origin.templateSetId
        }
    }

    override fun initFragment(){
        // A tap on the row flips the send-all-alarms switch, in the same way as the SMTP rows.
        view!!.findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block).setOnClickListener {
            view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).apply {
                isChecked = !isChecked
            }
        }
    }

}
