/*
 * Shows a connection error message with a matching icon, an optional reconnect button and an
 * optional divider. A caller sets stringId, showButton and showDivider before the view is created,
 * because onViewCreated reads them only once. Changing them afterwards does not update a view that
 * is already shown. Pressing reconnect hides the host activity's error_block and then asks the
 * activity to connect again.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R

class AdvancedDeviceSettingsConnectionErrorFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsConnectionErrorFragment::class.qualifiedName
    /**
     * String resource for the message; 0 means unset and falls back to
     * devices_settings_not_available, which then also selects the unavailable icon.
     */
    var stringId: Int = 0
    /**
     * When false, the reconnect button is hidden with GONE, so it takes no space in the layout.
     */
    var showButton: Boolean = true
    var showDivider: Boolean = true
    override fun onNext(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_connection_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(stringId == 0) {
            stringId = R.string.devices_settings_not_available
        }

        // The icon follows the message: three known ids each have their own drawable, and any
        // other id gets errorconnection.
        val image = when(stringId ) {
            R.string.connection_errors_bad_credentials -> {
                R.drawable.errorlogpass
            }
            R.string.connection_errors_offline -> {
                R.drawable.erroroffline
            }
            R.string.devices_settings_not_available -> {
                R.drawable.unavailable
            }
            else -> {
                R.drawable.errorconnection
            }
        }

        requireView().findViewById<ImageView>(R.id.error_icon).setImageResource(image)
        requireView().findViewById<TextView>(R.id.error_text).setText(stringId)

        requireView().findViewById<Button>(R.id.reconnect).visibility = if (showButton) View.VISIBLE else View.GONE

        // The host is cast to AdvancedDeviceSettingsActivity without a check; its error_block is
        // hidden first, then connect() is called.
        requireView().findViewById<Button>(R.id.reconnect).setOnClickListener {
            (getActivity() as AdvancedDeviceSettingsActivity).findViewById<FrameLayout>(R.id.error_block).visibility = View.GONE
            (getActivity() as AdvancedDeviceSettingsActivity).connect()
        }

        requireView().findViewById<FrameLayout>(R.id.divider).visibility = if (showDivider) View.VISIBLE else View.GONE
    }
}
