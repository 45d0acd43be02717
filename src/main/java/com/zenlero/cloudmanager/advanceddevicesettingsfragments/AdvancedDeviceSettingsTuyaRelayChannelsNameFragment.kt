/*
 * Lets the user rename up to four channels of a Tuya smart relay within the advanced device
 * settings screens. On view creation it builds a DeviceTuyaSmartRelay for the current home and
 * device, shows one name field for each channel that getRelayCountByPID reports, and fills each
 * field with the stored name. The save button sends every shown field through setSwitchName. The
 * relay listener then goes back on the first rename confirmation, or shows a cloud error.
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
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class AdvancedDeviceSettingsTuyaRelayChannelsNameFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsChooseTuyaRelayChannelFragment::class.qualifiedName
    var relay: DeviceTuyaSmartRelay? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_tuya_relay_channels_name_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null activity returns before any setup, so the fields stay empty and the save button
        // gets no listener.
        val activity: AdvancedDeviceSettingsActivity = getActivity() as AdvancedDeviceSettingsActivity? ?: return
        // A missing home or Tuya device falls back to default values here instead of stopping the
        // setup.
        val homeId = AppSettings.getInstance(activity).currentHome?.homeId ?: 0L
        val devId = (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: ""
        relay = DeviceTuyaSmartRelay(activity, homeId, devId)
        val switcherNames = arrayOf(view.findViewById<TextInputLayout>(R.id.switcher_name_block1),
                                    view.findViewById<TextInputLayout>(R.id.switcher_name_block2),
                                    view.findViewById<TextInputLayout>(R.id.switcher_name_block3),
                                    view.findViewById<TextInputLayout>(R.id.switcher_name_block4))
        val switcherNamesText = arrayOf(view.findViewById<AppCompatEditText>(R.id.switcher_name_text1),
                                        view.findViewById<AppCompatEditText>(R.id.switcher_name_text2),
                                        view.findViewById<AppCompatEditText>(R.id.switcher_name_text3),
                                        view.findViewById<AppCompatEditText>(R.id.switcher_name_text4),)
        val relayCount = relay?.getRelayCountByPID() ?: 0
        // The layout holds four name blocks, and channel names are 1-based. With relayCount 2,
        // blocks 1 and 2 are shown and filled from getSwitchName(1) and getSwitchName(2), while
        // blocks 3 and 4 are hidden.
        for (i in 0..3) {
            if (i < relayCount) {
                switcherNames[i].visibility = View.VISIBLE
                switcherNamesText[i].setText(relay?.getSwitchName(i + 1) ?: "")
            } else
                switcherNames[i].visibility = View.GONE
        }

        // The first confirmed rename goes back to the previous screen, and any error shows the
        // generic unknown cloud error rather than the error text received.
        var navigatedBack = false
        relay?.tuyaSmartRelayListener = object: DeviceTuyaSmartRelay.TuyaSmartRelayListener {
            override fun onRelayNameChanged(id: Int, name: String) {
                // Saving several channels can bring several onRelayNameChanged callbacks, and
                // without this flag prev would run once for each of them.
                if (navigatedBack) return
                navigatedBack = true
                activity.prev()
            }

            override fun onError(error: String, msg: String) {
                showCloudError(activity, CloudError.UNKNOWN.errorCode)
            }

            // This screen handles only renames, so the other relay events are ignored.
            override fun onRelayChanged(id: Int, b: Boolean) {
            }

            override fun onRelayTimerChanged(id: Int, seconds: Int) {
            }

            override fun onTurnRelayOnOnPowerChanged(b: Boolean) {
            }

            override fun onRelayIntervalChanged(seconds: Int) {
            }

            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {
            }
        }

        view.findViewById<Button>(R.id.save_button).setOnClickListener { view ->
            for (i in 0..<(relay?.getRelayCountByPID() ?: 0)) {
                // The channel count is read again at click time, and field i is sent as channel i
                // + 1.
                relay?.setSwitchName(i + 1, switcherNamesText[i].text.toString())
            }
            // Navigation does not happen here; it waits for the listener's confirmation.
            hideKeyboard()
        }

    }

    /**
     * Always false, so leaving this screen relies on the rename callback.
     */
    override fun onNext(): Boolean {
        return false
    }


}
