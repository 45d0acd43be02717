/*
 * Edits the settings of an SMTP monitoring station on a config screen built on
 * CloudMonitoringConfigAbstractFragment. After the layout is inflated, onViewCreated calls
 * onLoaded. initValues copies the station's host, port, addresses, password, subject and three
 * flags into the fields. initFragment makes the row around each switch toggle it, and readValues
 * builds a fresh SMTPStation from what the fields hold now. Every view lookup uses view!!, so
 * these methods need the fragment's view to exist. The shared station property must hold an
 * SMTPStation, because both initValues and readValues cast it.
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
import com.zenlero.cloudapi.json.monitoring_services.SMTPStation
import com.zenlero.cloudmanager.R

/**
 * A simple [Fragment] subclass.
 */
class CloudMonitoringSMTPConfigFragment : CloudMonitoringConfigAbstractFragment() {
    private val TAG: String? = CloudMonitoringSMTPConfigFragment::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cloud_monitoring_smtp_config_fragment, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onLoaded()
    }

    override fun initValues() {
        // The cast throws ClassCastException if station holds any other station type.
        val station = station as SMTPStation

        // Pairs each block with a flag. A text block gets true when its stored value is empty; for
        // example, a station with host "" gives the host block true. The three switch rows always
        // get false.
        needAlwaysShow = arrayListOf(
                view!!.findViewById<TextInputLayout>(R.id.mail_smtp_host_block) to (station.host.isEmpty()),
                view!!.findViewById<TextInputLayout>(R.id.mail_smtp_port_block) to (station.port.isEmpty()),
                view!!.findViewById<TextInputLayout>(R.id.mail_receiver_block) to (station.mailReceiver.isEmpty()),
                view!!.findViewById<TextInputLayout>(R.id.mail_sender_block) to (station.mailSender.isEmpty()),
                view!!.findViewById<TextInputLayout>(R.id.mail_password_block) to (station.userPassword.isEmpty()),
                view!!.findViewById<TextInputLayout>(R.id.mail_subject_block) to station.subject.isEmpty(),
                view!!.findViewById<ConstraintLayout>(R.id.mail_auth_switcher_block) to false,
                view!!.findViewById<ConstraintLayout>(R.id.mail_use_ssl_switcher_block) to false,
                view!!.findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block) to false
        )

        // The stored strings go into the fields unchanged. The port stays text, so no number
        // parsing happens here or in readValues.
        view!!.findViewById<AppCompatEditText>(R.id.mail_smtp_host_text).setText(station.host)
        view!!.findViewById<AppCompatEditText>(R.id.mail_smtp_port_text).setText(station.port)
        view!!.findViewById<AppCompatEditText>(R.id.mail_sender_text).setText(station.mailSender)
        view!!.findViewById<AppCompatEditText>(R.id.mail_receiver_text).setText(station.mailReceiver)
        view!!.findViewById<AppCompatEditText>(R.id.mail_password_text).setText(station.userPassword)
        view!!.findViewById<AppCompatEditText>(R.id.mail_subject_text).setText(station.subject)
        view!!.findViewById<SwitchCompat>(R.id.mail_auth_switcher).isChecked = station.auth
        view!!.findViewById<SwitchCompat>(R.id.mail_use_ssl_switcher).isChecked = station.useSSL
        view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked = station.sendAllAlarms
    }

    override fun readValues(): MonitoringStation {
        val origin = station as SMTPStation

        // A new SMTPStation is built rather than changing the original, so the original station
        // object is left as it was and the caller gets a separate copy.
        return SMTPStation().apply {
            subject = view!!.findViewById<AppCompatEditText>(R.id.mail_subject_text).text.toString()
            host = view!!.findViewById<AppCompatEditText>(R.id.mail_smtp_host_text).text.toString()
            port = view!!.findViewById<AppCompatEditText>(R.id.mail_smtp_port_text).text.toString()
            mailSender = view!!.findViewById<AppCompatEditText>(R.id.mail_sender_text).text.toString()
            mailReceiver = view!!.findViewById<AppCompatEditText>(R.id.mail_receiver_text).text.toString()
            userPassword = view!!.findViewById<AppCompatEditText>(R.id.mail_password_text).text.toString()
            auth = view!!.findViewById<SwitchCompat>(R.id.mail_auth_switcher).isChecked
            useSSL = view!!.findViewById<SwitchCompat>(R.id.mail_use_ssl_switcher).isChecked
            sendAllAlarms = view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).isChecked

            // These two settings have no field on this screen, so they are copied from the
            // original station. Without these lines they would keep whatever values SMTPStation()
            // starts with.
            notificationsSuppressed = origin.notificationsSuppressed
            templateSetId = origin.templateSetId
        }
    }

    override fun initFragment(){
        // A tap anywhere on a switch's row flips that switch, so the whole row works as one touch
        // target; each of the three rows is wired the same way.
        view!!.findViewById<ConstraintLayout>(R.id.mail_auth_switcher_block).setOnClickListener {
            view!!.findViewById<SwitchCompat>(R.id.mail_auth_switcher).apply {
                isChecked = !isChecked
            }
        }

        view!!.findViewById<ConstraintLayout>(R.id.mail_use_ssl_switcher_block).setOnClickListener {
            view!!.findViewById<SwitchCompat>(R.id.mail_use_ssl_switcher).apply {
                isChecked = !isChecked
            }
        }

        view!!.findViewById<ConstraintLayout>(R.id.send_all_alarms_switcher_block).setOnClickListener {
            view!!.findViewById<SwitchCompat>(R.id.send_all_alarms_switcher).apply {
                isChecked = !isChecked
            }
        }
    }
}
