/*
 * Lets the user rename a dimmer's two channels. The view builds a DeviceZigbeeTuyaDimmer the same
 * way as the other settings screens and fills two text fields with the current channel names. Save
 * sends each field's text through setSwitchName. The first name-change callback from the device
 * steps back to the previous screen, and errors show a generic cloud error.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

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
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaDimmer
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class AdvancedDeviceSettingsZigbeeTuyaDimmerChannelsNameFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsZigbeeTuyaDimmerChannelsNameFragment::class.qualifiedName
    var dimmerZigbee: DeviceZigbeeTuyaDimmer? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_zigbee_tuya_dimmer_channels_name_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parent = activity as AdvancedDeviceSettingsActivity? ?: return

        dimmerZigbee = DeviceZigbeeTuyaDimmer(parent, AppSettings.getInstance(parent).currentHome?.homeId ?: 0, (parent.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")
        // Keys 1 and 2 are the channel indices passed to getSwitchName and setSwitchName, so this
        // map and texts must share the same keys.
        val blocks = hashMapOf(
            1 to requireView().findViewById<TextInputLayout>(R.id.switcher_name_block1),
            2 to requireView().findViewById<TextInputLayout>(R.id.switcher_name_block2),
        )
        val texts = hashMapOf(
            1 to requireView().findViewById<AppCompatEditText>(R.id.switcher_name_text1),
            2 to requireView().findViewById<AppCompatEditText>(R.id.switcher_name_text2),
        )

        blocks.keys.forEach {
            blocks[it]?.visibility = View.VISIBLE
            // A null name from the dimmer leaves the field empty.
            texts[it]?.setText(dimmerZigbee?.getSwitchName(it) ?: "")
        }

        val fragment = this
        // Captured by the listener. Save sends one name per channel, so two name-change callbacks
        // still call prev() only once.
        var navigatedBack = false
        dimmerZigbee?.tuyaSmartDimmerListener = object : DeviceZigbeeTuyaDimmer.TuyaSmartDimmerListener {
            override fun onRelayChanged(index: Int, state: Boolean) {}

            override fun onBrightnessChanged(index: Int, brightness: Int) {}

            override fun onRelayNameChanged(index: Int, name: String) {
                if (navigatedBack) return
                navigatedBack = true
                parent.prev()
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {}

            // The error and msg arguments are ignored; the UNKNOWN code is shown every time.
            override fun onError(error: String, msg: String) {
                showCloudError(parent, CloudError.UNKNOWN.errorCode)
            }

        }

        requireView().findViewById<Button>(R.id.save_button).setOnClickListener { button ->
            texts.keys.forEach {
                dimmerZigbee?.setSwitchName(it, texts[it]?.text.toString())
            }
            // Only the keyboard is hidden here; leaving the screen waits for onRelayNameChanged.
            fragment.hideKeyboard()
        }
    }

    override fun onNext(): Boolean {
        return false
    }
}
