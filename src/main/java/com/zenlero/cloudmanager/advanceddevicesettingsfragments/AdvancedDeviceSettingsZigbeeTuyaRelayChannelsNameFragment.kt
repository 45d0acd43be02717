/*
 * Lets the user rename the relay's three channels. onViewCreated builds a DeviceZigbeeTuyaRelay
 * for the current device, shows three name fields and fills them from getSwitchName. It then
 * installs a listener that goes back to the previous screen when the first name change is
 * reported, and that shows a generic cloud error when something fails. The save button passes
 * every field's text to setSwitchName and hides the keyboard, so leaving the screen depends on the
 * relay's callback, not on the click.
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
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaRelay
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class AdvancedDeviceSettingsZigbeeTuyaRelayChannelsNameFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsZigbeeTuyaRelayChannelsNameFragment::class.qualifiedName
    var relay: DeviceZigbeeTuyaRelay? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.advanced_device_settings_zigbee_tuya_relay_channels_name_fragment,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = activity as AdvancedDeviceSettingsActivity? ?: return

        val currentHome = AppSettings.getInstance(ctx).currentHome

        // Falls back to home id 0L and "" when no home or device is set, the same way the relay
        // settings screen does.
        relay = DeviceZigbeeTuyaRelay(
            ctx,
            currentHome?.homeId ?: 0L,
            (ctx.currentDev as TuyaDeviceItem?)?.tuyaId ?: ""
        )

        // The keys 1 to 3 are the channel numbers given to getSwitchName and setSwitchName;
        // HashMap order is not fixed, but each key is handled on its own.
        val switchInputLayouts = hashMapOf(
            1 to view.findViewById<TextInputLayout>(R.id.switcher_name_block1),
            2 to view.findViewById<TextInputLayout>(R.id.switcher_name_block2),
            3 to view.findViewById<TextInputLayout>(R.id.switcher_name_block3))

        val switchInputs = hashMapOf(
            1 to view.findViewById<AppCompatEditText>(R.id.switcher_name_text1),
            2 to view.findViewById<AppCompatEditText>(R.id.switcher_name_text2),
            3 to view.findViewById<AppCompatEditText>(R.id.switcher_name_text3))

        switchInputLayouts.keys.forEach {
            switchInputLayouts[it]?.visibility = View.VISIBLE
            // Shows an empty field when the relay is null or has no name for that channel.
            switchInputs[it]?.setText(relay?.getSwitchName(it) ?: "")
        }


        // Captured by the listener so that, if each of the three setSwitchName calls reports a
        // name change, only the first one calls prev().
        var navigatedBack = false
        // Only the name change and error callbacks act; the others are left empty on this screen.
        relay?.zigbeeTuyaSmartRelayListener = object : DeviceZigbeeTuyaRelay.ZigbeeTuyaSmartRelayListener {
            override fun onSwitchModeChanged(switchModes: DeviceZigbeeTuyaRelay.SwitchMode) {
            }

            override fun onPowerOnStateChanged(powerOnState: DeviceZigbeeTuyaRelay.PowerOnState) {
            }

            override fun onRelayChanged(number: Int, onOff: Boolean) {
            }

            override fun onRelayTimerChanged(number: Int, timer: Int) {
            }

            override fun onRelayNameChanged(number: Int, name: String) {
                if (navigatedBack) return
                navigatedBack = true
                ctx.prev()
            }

            override fun onError(error: String, message: String) {
                // The relay's error and message strings are dropped, and the UNKNOWN cloud error
                // code is always shown.
                showCloudError(ctx, CloudError.UNKNOWN.errorCode)
            }
        }


        // Navigation does not happen here; it waits for onRelayNameChanged after the names are
        // sent.
        view.findViewById<Button>(R.id.save_button).setOnClickListener {
            switchInputs.keys?.forEach {
                relay?.setSwitchName(it, switchInputs[it]?.text.toString())
            }
            hideKeyboard()
        }

    }

    override fun onNext(): Boolean {
        return false
    }



}
