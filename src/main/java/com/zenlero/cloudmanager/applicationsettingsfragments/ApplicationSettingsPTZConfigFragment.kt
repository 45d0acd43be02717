/*
 * Settings page with two PTZ switches, simple mode and reverse, backed by AppSettings. When the
 * view is created each switch is loaded from the stored value, and tapping its row flips the
 * switch, writes the new value back and saves at once. onNext is overridden to return false.
 */
package com.zenlero.cloudmanager.applicationsettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings

class ApplicationSettingsPTZConfigFragment : ApplicationSettingsAbstractFragment() {

    private val TAG = this::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.application_settings_ptz_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached context nothing is loaded or wired, and the switches keep their
        // layout defaults.
        if (context != null) {

            // Simple mode

            requireView().findViewById<SwitchCompat>(R.id.ptz_simple_mode).isChecked =
                AppSettings.getInstance(requireContext()).ptzSimpleMode

            // The switch is flipped first and then read back, so the stored value always matches
            // what is shown.
            requireView().findViewById<RelativeLayout>(R.id.ptz_simple_mode_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.ptz_simple_mode).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.ptz_simple_mode).isChecked
                AppSettings.getInstance(requireContext()).ptzSimpleMode =
                    requireView().findViewById<SwitchCompat>(R.id.ptz_simple_mode).isChecked
                AppSettings.getInstance(requireContext()).save()
            }

            // PTZ reverse

            requireView().findViewById<SwitchCompat>(R.id.ptz_reverse).isChecked =
                AppSettings.getInstance(requireContext()).ptzReverse

            requireView().findViewById<RelativeLayout>(R.id.ptz_reverse_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.ptz_reverse).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.ptz_reverse).isChecked
                AppSettings.getInstance(requireContext()).ptzReverse =
                    requireView().findViewById<SwitchCompat>(R.id.ptz_reverse).isChecked
                AppSettings.getInstance(requireContext()).save()
            }
        }

    }

    /**
     * Overrides the base default of true.
     */
    override fun onNext(): Boolean {
        return false
    }

}
