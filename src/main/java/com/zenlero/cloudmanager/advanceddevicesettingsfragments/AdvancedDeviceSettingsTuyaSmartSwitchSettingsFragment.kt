/*
 * Lets the user pick a Tuya smart plug's power-on behaviour from a spinner and sends each choice
 * to the device. When the view is created, it builds a DeviceTuyaSmartPlug from the current home
 * and the host activity's current device. It then fills the spinner with three states and attaches
 * a listener that forwards each selection through setPowerOnState. Last, it preselects the state
 * read back from the plug. showError switches between the content view and an error view.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsTuyaSmartSwitchSettingsFragment : AdvancedDeviceSettingsFragmentAbstract() {
    /**
     * Spinner entry that pairs a PowerOnState with a string resource; toString resolves the
     * resource so ArrayAdapter shows the localised label.
     */
    class PowerOnStateType(val ctx: Context, val stringId: Int, val mode: DeviceTuyaSmartPlug.PowerOnState) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }
    }

    private val TAG = AdvancedDeviceSettingsTuyaSmartSwitchSettingsFragment::class.qualifiedName
    var tuyaInterface: DeviceTuyaSmartPlug? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_tuya_smartswitch_settings_fragmnet,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns without building anything when the fragment has no activity; a host of any other
        // type makes the cast throw.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return
        val home = AppSettings.getInstance(activity).currentHome
        // A missing device or home does not stop construction: default values are passed to
        // DeviceTuyaSmartPlug instead.
        val devId = (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: ""
        tuyaInterface = DeviceTuyaSmartPlug(activity, home?.homeId ?: 0, devId)
        // The order here fixes spinner positions 0 to 2 as OFF, ON, MEMORY; both the selection
        // listener and the preselection below index into this same array.
        val powerOnStates = arrayOf(
                PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_off,
                        DeviceTuyaSmartPlug.PowerOnState.OFF),
                PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_on,
                        DeviceTuyaSmartPlug.PowerOnState.ON),
                PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_last_state,
                        DeviceTuyaSmartPlug.PowerOnState.MEMORY)
        )
        val dataAdapter: ArrayAdapter<PowerOnStateType> = ArrayAdapter(activity,
                R.layout.simple_spinner_item, powerOnStates)
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list)
                .adapter = dataAdapter
        // A change of position made by setSelection below also reaches this listener, not just
        // taps by the user.
        requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // A position with no adapter item is ignored, so nothing is sent to the plug.
                val item = dataAdapter.getItem(position)
                        ?: return
                tuyaInterface?.setPowerOnState(item.mode)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Preselect the device's current power-on state (-1 if not found)
        tuyaInterface?.also {
            // The plug's state is read inside the lambda, so getPowerOnState runs once for each
            // entry compared until one matches, up to three times.
            requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list)
                    .setSelection(powerOnStates
                            .indexOfFirst { t -> t.mode == it.getPowerOnState() })
        }
    }

    override fun onNext(): Boolean {
        return false
    }

    /**
     * Passing true shows a fixed read-error message and hides the content; passing false restores
     * the content and leaves the error text as it was.
     */
    fun showError(error: Boolean) {
        if (error) {
            requireView().findViewById<TextView>(R.id.error_text)
                    ?.setText(R.string.devices_settings_config_read_config_error)
            requireView().findViewById<ConstraintLayout>(R.id.error_view)
                    ?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.content_view)
                    ?.visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.error_view)
                    ?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.content_view)
                    ?.visibility = View.VISIBLE
        }
    }
}
