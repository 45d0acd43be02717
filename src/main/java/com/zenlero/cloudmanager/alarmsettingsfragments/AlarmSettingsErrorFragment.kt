/*
 * Shows an error page: an icon chosen from the message string, the message itself, and an optional
 * reconnect button that asks the hosting AlarmSettingsActivity to connect again. The caller sets
 * stringId and showButton before the view is created, because onViewCreated reads them only once.
 */
package com.zenlero.cloudmanager.alarmsettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.zenlero.cloudmanager.AlarmSettingsActivity
import com.zenlero.cloudmanager.R

class AlarmSettingsErrorFragment: AlarmSettingsFragmentAbstract() {

    /**
     * The string resource id of the message; 0 means none was set and the page falls back to the
     * not-available text.
     */
    var stringId: Int = 0;
    private val TAG = AlarmSettingsErrorFragment::class.qualifiedName
    /**
     * Controls whether the reconnect button is shown; it is true unless the caller clears it.
     */
    var showButton: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.alarm_settings_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (stringId == 0)
            stringId = R.string.devices_settings_not_available
        // Each known message id picks a matching drawable; any other id gets the generic
        // connection error icon.
        val icon: Int = when (stringId) {
            R.string.connection_errors_offline -> R.drawable.erroroffline
            R.string.connection_errors_bad_credentials -> R.drawable.errorlogpass
            R.string.devices_settings_not_available -> R.drawable.unavailable
            else -> R.drawable.errorconnection
        }
        requireView().findViewById<ImageView>(R.id.error_icon).setImageResource(icon)
        requireView().findViewById<TextView>(R.id.error_text).setText(stringId)
        requireView().findViewById<Button>(R.id.reconnect).visibility = if (showButton) VISIBLE else GONE;
        // The host must be an AlarmSettingsActivity when the button is clicked, because a plain
        // cast throws ClassCastException otherwise.
        requireView().findViewById<Button>(R.id.reconnect).setOnClickListener {
            (activity as AlarmSettingsActivity).connect()
        }
    }

    /**
     * Returns false where the base class returns true.
     */
    override fun onNext(): Boolean {
        return false
    }
}
