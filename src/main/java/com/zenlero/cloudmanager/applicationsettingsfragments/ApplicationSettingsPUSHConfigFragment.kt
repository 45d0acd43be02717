/*
 * Settings page with one switch backed by AppSettings.showTuyaPushDisablingHint. It loads the
 * stored value when the view is created, and a tap on the row flips the switch and saves the new
 * value immediately. onNext returns false.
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

class ApplicationSettingsPUSHConfigFragment : ApplicationSettingsAbstractFragment() {

    private val TAG = this::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.application_settings_push_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The context captured here is reused inside the click listener, and no listener is set
        // when the fragment is not attached.
        context?.let { context ->
            requireView().findViewById<SwitchCompat>(R.id.tuya_push_disabling).isChecked = AppSettings.getInstance(context).showTuyaPushDisablingHint

            requireView().findViewById<RelativeLayout>(R.id.tuya_push_disabling_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.tuya_push_disabling).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.tuya_push_disabling).isChecked
                // Stores the switch's state after the flip, so the setting follows what the user
                // sees.
                AppSettings.getInstance(context).showTuyaPushDisablingHint =
                    requireView().findViewById<SwitchCompat>(R.id.tuya_push_disabling).isChecked
                AppSettings.getInstance(context).save()
            }
        }

    }

    override fun onNext(): Boolean {
        return false
    }

}
