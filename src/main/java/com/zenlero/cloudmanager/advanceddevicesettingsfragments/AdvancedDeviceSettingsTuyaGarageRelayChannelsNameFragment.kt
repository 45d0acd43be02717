/*
 * Lets the user rename the two channels of a Tuya garage relay within the advanced device settings
 * flow. Once the view exists, it builds a relay helper for the current home and device and fills
 * two name fields from the relay's stored names. The save button sends each field back through
 * setSwitchName. The listener steps the host activity back on the first rename confirmation and
 * shows a generic cloud error on failure.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class AdvancedDeviceSettingsTuyaGarageRelayChannelsNameFragment : AdvancedDeviceSettingsFragmentAbstract() {

    private val TAG = AdvancedDeviceSettingsTuyaGarageRelayChannelsNameFragment::class.qualifiedName

    /**
     * Stays null until onViewCreated replaces it, which is why every use goes through a safe call.
     */
    var relay: DeviceTuyaGarageRelay? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.advanced_device_settings_tuya_garage_relay_channels_name_fragment,
                container,
                false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns early when detached; a host of any other activity type makes this cast throw.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return
        val home = AppSettings.getInstance(activity).currentHome
        relay = DeviceTuyaGarageRelay(activity as Activity, home?.homeId
                ?: 0L, (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: "");

        // Keys 1 and 2 are the relay channel indexes given to getSwitchName and setSwitchName,
        // mapped onto layout blocks 3 and 4.
        var relays = hashMapOf(
                1 to this.view!!.findViewById<TextInputLayout>(R.id.switcher_name_block3),
                2 to this.view!!.findViewById<TextInputLayout>(R.id.switcher_name_block4)
        )

        var relaysText = hashMapOf(
                1 to this.view!!.findViewById<AppCompatEditText>(R.id.switcher_name_text3),
                2 to this.view!!.findViewById<AppCompatEditText>(R.id.switcher_name_text4)
        )

        for (i in relays.keys) {
            relays.get(i)?.visibility = View.VISIBLE
            relaysText.get(i)?.setText(relay?.getSwitchName(i) ?: "")
        }

        // Save sends one rename per channel, so several confirmations can arrive; this flag makes
        // only the first call prev().
        var navigatedBack = false
        relay?.tuyaGarageRelayListener = object :
                DeviceTuyaGarageRelay.TuyaGarageRelayListener {
            override fun onError(error: String, msg: String) {
                // The relay's error and msg are dropped and the UNKNOWN code is always shown.
                showCloudError(activity as Activity, error = CloudError.UNKNOWN.errorCode)
            }

            override fun onRelayNameChanged(index: Int, name: String) {
                if (navigatedBack) return
                navigatedBack = true
                activity.prev()
            }

            // These relay events do not concern naming and are ignored here.
            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
            }

            override fun onRelayChanged(index: Int, state: Boolean) {
            }

            override fun onRelayIntervalChanged(interval: Int) {
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
            }

            override fun onGarageStateChanged(mode: ITuyaInterface.GarageState) {
            }
        }

        this.view!!.findViewById<Button>(R.id.save_button).setOnClickListener {
            for (i in relaysText.keys) {
                // Every channel is sent, changed or not, and leaving the screen waits for the
                // relay's confirmation rather than happening here.
                relay?.setSwitchName(index = i, name = relaysText.get(i)?.text.toString())
            }
            hideKeyboard()
        }

    }

    /**
     * Always false, so this screen's exit comes only from the rename callback.
     */
    override fun onNext(): Boolean {
        return false
    }
}
