/*
 * Shows the settings form for one monitoring station by choosing an editor fragment from the
 * station's runtime class and embedding it in the layout's content area. The host sets
 * configStation, stationTypeCode, mode and the two callbacks before the view is created. Once the
 * editor reports that it has loaded, its read-only state decides whether save is offered, its
 * values are filled in, and updateMode adjusts visibility. Save and test-alarm pass whatever
 * readValues() returns to the host callbacks.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenlero.cloudapi.json.monitoring_services.EvalinkStation
import com.zenlero.cloudapi.json.monitoring_services.HttpStation
import com.zenlero.cloudapi.json.monitoring_services.ListenerStation
import com.zenlero.cloudapi.json.monitoring_services.MonitoringStation
import com.zenlero.cloudapi.json.monitoring_services.OIStation
import com.zenlero.cloudapi.json.monitoring_services.PatriotStation
import com.zenlero.cloudapi.json.monitoring_services.SMTPStation
import com.zenlero.cloudapi.json.monitoring_services.ShrakrakStation
import com.zenlero.cloudmanager.CloudMonitoringConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringConfigAbstractFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringEvalinkConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringHttpConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringListenerConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringOIConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringPatriotConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringSMTPConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringShrakrakConfigFragment
import com.zenlero.cloudmanager.cloudmonitoringfragments.cloudmonitoringconfigfragments.CloudMonitoringUnknownConfigFragment

class CloudMonitoringConfigFragment : CloudMonitoringAbstractFragment() {
    /**
     * Called by the save button with the station read from the editor at click time; it defaults
     * to doing nothing, so saves are dropped until the host assigns it.
     */
    var onSaveClicked: ((station: MonitoringStation) -> Unit) = {}
    /**
     * Fired by the send-test button; like save, it receives the editor's values, not
     * configStation.
     */
    var onSendTestAlarmClicked: ((station: MonitoringStation) -> Unit) = {}

    /**
     * The show-full link toggles only between FULL and SHOW_EMPTY_FIELDS_ONLY; DEFAULT, which
     * enables delete, can only be assigned from outside.
     */
    var mode: MonitoringConfigMode = MonitoringConfigMode.FULL
    /**
     * Read in onViewCreated to choose the editor, so it must be set first; a plain
     * MonitoringStation, or any unmatched class, gets the unknown editor along with
     * stationTypeCode.
     */
    var configStation: MonitoringStation = MonitoringStation()
    var stationTypeCode: String = ""

    /**
     * Replaced in onViewCreated; button handlers and updateMode read this field, not the local
     * built in each branch.
     */
    private var fragment: CloudMonitoringConfigAbstractFragment = CloudMonitoringUnknownConfigFragment()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cloud_monitoring_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns with nothing wired when not attached; a host of another type fails the cast
        // instead.
        val activity = activity as CloudMonitoringConfigActivity? ?: return

        // Subclass checks run in order and the first match wins; each known editor receives the
        // host activity and the station itself.
        fragment = when (configStation) {
            is SMTPStation -> {
                val fragment = CloudMonitoringSMTPConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is PatriotStation -> {
                val fragment = CloudMonitoringPatriotConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is ListenerStation -> {
                val fragment = CloudMonitoringListenerConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is HttpStation -> {
                val fragment = CloudMonitoringHttpConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is ShrakrakStation -> {
                val fragment = CloudMonitoringShrakrakConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is OIStation -> {
                val fragment = CloudMonitoringOIConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            is EvalinkStation -> {
                val fragment = CloudMonitoringEvalinkConfigFragment()
                fragment.ctx = activity
                fragment.station = configStation
                fragment
            }

            else -> {
                val fragment = CloudMonitoringUnknownConfigFragment()
                fragment.ctx = activity
                fragment.type = stationTypeCode
                fragment
            }
        }

        // Read-only editors lose the show-full link and save button; values are filled in before
        // initFragment, and updateMode runs last.
        fragment.onLoaded = {
            if (fragment.readonly()) {
                requireView().findViewById<TextView>(R.id.show_full).visibility = View.GONE
                requireView().findViewById<Button>(R.id.save_button).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.show_full).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.save_button).visibility = View.VISIBLE
            }
            fragment.initValues()
            fragment.initFragment()
            updateMode()
        }

        val t = childFragmentManager.beginTransaction()
        t.replace(R.id.config_content, fragment)
        // The commit does not throw if the host's state was already saved, but the replacement may
        // then be lost on restore.
        t.commitAllowingStateLoss()



        // readValues() runs on each click, so the callbacks get what the form holds at that
        // moment.
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener { onSaveClicked(fragment.readValues()) }
        requireView().findViewById<Button>(R.id.send_test_button).setOnClickListener { onSendTestAlarmClicked(fragment.readValues()) }


        requireView().findViewById<TextView>(R.id.show_full).setOnClickListener {
            // For example, FULL becomes SHOW_EMPTY_FIELDS_ONLY and a second tap returns to FULL;
            // from DEFAULT, the first tap goes to FULL.
            mode = if (mode == MonitoringConfigMode.FULL) {
                MonitoringConfigMode.SHOW_EMPTY_FIELDS_ONLY
            } else {
                MonitoringConfigMode.FULL
            }
            updateMode()
        }
    }

    /**
     * Hides the show-full link, shows the error block only while the station's notifications are
     * suppressed, and forces the first view of each needAlwaysShow pair visible.
     */
    fun updateMode() {
        requireView().findViewById<TextView>(R.id.show_full).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.error_block).visibility =
            if (configStation.notificationsSuppressed) View.VISIBLE else View.GONE
        fragment.needAlwaysShow.forEach { it.first.visibility = View.VISIBLE }
    }

    /**
     * True only while mode is DEFAULT, which this class never sets itself.
     */
    override fun showDeleteButton(): Boolean = mode == MonitoringConfigMode.DEFAULT


}
