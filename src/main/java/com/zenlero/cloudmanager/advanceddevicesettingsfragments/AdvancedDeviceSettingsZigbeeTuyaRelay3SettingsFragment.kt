/*
 * Builds a settings screen with two drop-down lists, one for the relay's switch mode and one for
 * its power-on behaviour, and passes each choice to a DeviceZigbeeTuyaRelay made for the
 * activity's current device and home. onViewCreated creates that relay object first. It then fills
 * each spinner from a fixed array of wrapper items whose toString gives the label, and adds
 * listeners that forward the chosen item's mode. Last, it preselects the entries that match the
 * relay's current values. showError swaps the content panel for an error panel and back.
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
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaRelay
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsZigbeeTuyaRelay3SettingsFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsZigbeeTuyaRelay3SettingsFragment::class.qualifiedName
    /**
     * Null until onViewCreated assigns it, and the spinner listeners reach it through a safe call.
     */
    var tuyaInterface: DeviceZigbeeTuyaRelay? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.advanced_device_settings_zigbee_tuya_relay3_settings_fragmnet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stops early when the fragment has no activity; the cast needs the host to be an
        // AdvancedDeviceSettingsActivity, because currentDev is read from it.
        val ctx = activity as AdvancedDeviceSettingsActivity? ?: return

        val currentHome = AppSettings.getInstance(ctx).currentHome


        // Falls back to home id 0L and "" when there is no current home or no current device; a
        // current device that is not a TuyaDeviceItem makes the cast throw.
        tuyaInterface = DeviceZigbeeTuyaRelay(ctx, currentHome?.homeId ?: 0L, (ctx.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")


        // The array order is the order shown in the spinner and also the index space that the
        // preselection below searches.
        val switchModes = arrayOf(
            SwitchType(ctx, R.string.devices_settings_switch_settings_switch_mode_click_to_change, DeviceZigbeeTuyaRelay.SwitchMode.FLIP),
            SwitchType(ctx, R.string.devices_settings_switch_settings_switch_mode_synced_mode, DeviceZigbeeTuyaRelay.SwitchMode.SYNC),
            SwitchType(ctx, R.string.devices_settings_switch_settings_switch_mode_button_mode, DeviceZigbeeTuyaRelay.SwitchMode.BUTTON)
        )

        // ArrayAdapter labels each row with the item's toString, which SwitchType resolves from
        // its string resource.
        val switchModeAdapter = ArrayAdapter(ctx, R.layout.simple_spinner_item, switchModes)

        switchModeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        view.findViewById<AppCompatSpinner>(R.id.switch_mode_list).adapter = switchModeAdapter
        view.findViewById<AppCompatSpinner>(R.id.switch_mode_list).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // The position indexes back into switchModes, so position 1 gives the SYNC entry.
                val item = switchModeAdapter.getItem(position)
                if (item != null) {
                    // A spinner also reports its initial and programmatic selections through this
                    // callback, so the preselected mode reaches setSwitchMode without a user tap.
                    tuyaInterface?.setSwitchMode(item.mode)
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        val powerOnStates = arrayOf(
            PowerOnStateType(ctx, R.string.devices_settings_switch_settings_power_on_state_off, DeviceZigbeeTuyaRelay.PowerOnState.OFF),
            PowerOnStateType(ctx, R.string.devices_settings_switch_settings_power_on_state_on, DeviceZigbeeTuyaRelay.PowerOnState.ON),
            PowerOnStateType(ctx, R.string.devices_settings_switch_settings_power_on_state_last_state, DeviceZigbeeTuyaRelay.PowerOnState.MEMORY)
        )

        val powerOnStateAdapter = ArrayAdapter(ctx, R.layout.simple_spinner_item, powerOnStates)

        powerOnStateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        view.findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).adapter = powerOnStateAdapter
        view.findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                val item = powerOnStateAdapter.getItem(position)
                if (item != null) {
                    // Like the switch mode listener, this also runs for the initial and
                    // programmatic selections, not only for user picks.
                    tuyaInterface?.setPowerOnState(item.mode)
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }


        // Preselect the spinner entries matching the device's current settings
        tuyaInterface?.let {
            // Inside the lambda, `it` is still the relay from the enclosing let, because the
            // lambda names its own parameter item; indexOfFirst gives -1 when no entry has the
            // current mode.
            view.findViewById<AppCompatSpinner>(R.id.switch_mode_list).setSelection(switchModes.indexOfFirst {
                item: SwitchType ->  item.mode == it.getSwitchMode()
            })
            view.findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).setSelection(powerOnStates.indexOfFirst {
                    item: PowerOnStateType ->  item.mode == it.getPowerOnState()
            })
        }
    }



    /**
     * Both branches do nothing while the fragment has no view, because every lookup goes through
     * view?.
     */
    fun showError(show: Boolean) {
        if (show) {
            view?.findViewById<TextView>(R.id.error_text)?.run {
                this.setText(R.string.devices_settings_config_read_config_error)
            }
            view?.findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE
        } else {
            view?.findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.content_view)?.visibility = View.VISIBLE
        }
    }

    override fun onNext(): Boolean {
        return false
    }


    /**
     * Pairs a string resource with a switch mode; the label is looked up through the stored
     * Context on each toString call, so the adapter shows localised text.
     */
    class SwitchType (
        val ctx: Context,
        val stringId: Int,
        val mode: DeviceZigbeeTuyaRelay.SwitchMode
    ) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }

    }

    /**
     * Same pattern as SwitchType, for the power-on choices.
     */
    class PowerOnStateType (
        val ctx: Context,
        val stringId: Int,
        val mode: DeviceZigbeeTuyaRelay.PowerOnState
    ) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }
    }
}
