/*
 * Hosts a type-specific child editor for one external device and connects the host's save,
 * send-test and show-more toggle to it. When the view is created, a SatelExternalDevice gets the
 * Satel editor and anything else gets the unknown-type editor keyed by stationTypeCode, placed in
 * config_content. Only in the child's onLoaded callback, after readonly decides whether the toggle
 * and save button appear, are its fields initialised and updateMode first applied. Save and
 * send-test both call validate first and pass readValues to the matching callback only when it
 * succeeds.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.zenlero.cloudapi.json.ExternalDevice
import com.zenlero.cloudapi.json.SatelExternalDevice
import com.zenlero.cloudmanager.CloudExternalDeviceConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments.CloudExternalDeviceConfigAbstractFragment
import com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments.CloudExternalDeviceSatelConfigFragment
import com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments.CloudExternalDeviceUnknownConfigFragment

class CloudExternalDeviceConfigFragment : CloudExternalDeviceAbstractFragment() {
    /**
     * Default to no-ops, so the buttons validate but deliver nothing until the owner assigns
     * these.
     */
    var onSaveClicked : ((ExternalDevice) -> Unit) = {}
    var onSendTestAlarmClicked : ((ExternalDevice) -> Unit) = {}
    /**
     * Read in onLoaded and on each toggle; DEFAULT hides the toggle and is the only mode that
     * enables showDeleteButton.
     */
    var mode = ExternalDeviceConfigMode.FULL
    /**
     * Set before the view is created; only a SatelExternalDevice instance selects the Satel
     * editor.
     */
    var externalDeviceConfig = ExternalDevice()
    /**
     * Used only as the unknown editor's type.
     */
    var stationTypeCode = ""
    /**
     * Placeholder replaced in onViewCreated; updateMode and the button handlers act on whichever
     * child is current.
     */
    private var fragment : CloudExternalDeviceConfigAbstractFragment = CloudExternalDeviceUnknownConfigFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        return inflater.inflate(R.layout.cloud_external_device_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast yields null without that activity host, and then no child or listener is
        // set up.
        val ctx = activity as CloudExternalDeviceConfigActivity? ?: return
        fragment = if (externalDeviceConfig is SatelExternalDevice) {
            CloudExternalDeviceSatelConfigFragment().apply {
                this.ctx = ctx
                externalDevice = externalDeviceConfig
            }
        } else  {
            CloudExternalDeviceUnknownConfigFragment().apply {
                this.ctx = ctx
                type = stationTypeCode
            }
        }

        // Read-only configurations hide the editing controls once the child fragment is ready
        fragment.onLoaded = {
            if (fragment.readonly()) {
                requireView().findViewById<TextView>(R.id.show_full).visibility = View.GONE
                requireView().findViewById<Button>(R.id.save_button).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.show_full).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.save_button).visibility = View.VISIBLE
            }
            fragment.initFragment()
            fragment.initValues()
            updateMode()

        }
        // commitAllowingStateLoss performs the replace even if the host's state has already been
        // saved, instead of throwing.
        childFragmentManager.beginTransaction()
            .replace(R.id.config_content, fragment)

            .commitAllowingStateLoss()
        requireView().findViewById<Button>(R.id.save_button).setOnClickListener{
            if (fragment.validate()) {
                onSaveClicked(fragment.readValues())
            }
        }
        requireView().findViewById<Button>(R.id.send_test_button).setOnClickListener{
            if (fragment.validate()) {
                onSendTestAlarmClicked(fragment.readValues())
            }
        }
        requireView().findViewById<TextView>(R.id.show_full).setOnClickListener {
            // Flips between FULL and SHOW_EMPTY_FIELDS_ONLY; any other mode goes to FULL, though
            // DEFAULT hides this toggle.
            mode = if (mode == ExternalDeviceConfigMode.FULL) ExternalDeviceConfigMode.SHOW_EMPTY_FIELDS_ONLY
            else ExternalDeviceConfigMode.FULL
            updateMode()
        }
    }

    /**
     * Requires a created view, since requireView throws otherwise. needAlwaysShow pairs each field
     * view with a flag: FULL and DEFAULT show all of them, SHOW_EMPTY_FIELDS_ONLY keeps only
     * flagged ones, e.g. (A, true) stays visible and (B, false) is gone. error_block is hidden in
     * every mode.
     */
    fun updateMode() {
        when(mode) {
            ExternalDeviceConfigMode.FULL -> {
                requireView().findViewById<TextView>(R.id.show_full).setText(getString(R.string.common_buttons_show_less))
                requireView().findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                fragment.needAlwaysShow.forEach { it.first.visibility = View.VISIBLE }
            }
            ExternalDeviceConfigMode.SHOW_EMPTY_FIELDS_ONLY -> {
                requireView().findViewById<TextView>(R.id.show_full).setText(getString(R.string.common_buttons_show_more))
                requireView().findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                fragment.needAlwaysShow.forEach {
                    it.first.visibility = if (it.second) View.VISIBLE else View.GONE
                }
            }
            ExternalDeviceConfigMode.DEFAULT -> {
                requireView().findViewById<TextView>(R.id.show_full).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                fragment.needAlwaysShow.forEach { it.first.visibility = View.VISIBLE }

            }
        }
    }

    override fun showDeleteButton(): Boolean {
        return mode == ExternalDeviceConfigMode.DEFAULT
    }


}
