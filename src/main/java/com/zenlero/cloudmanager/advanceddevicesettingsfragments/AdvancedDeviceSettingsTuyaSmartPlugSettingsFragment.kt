/*
 * Builds a Tuya smart plug settings screen with a spinner for the power-on state and a switch for
 * auto power-off, both wired to a DeviceTuyaSmartPlug for the current home and device.
 * onCreateView inflates the layout. onViewCreated then creates tuyaInterface, fills the spinner
 * from a fixed three-entry list, attaches listeners that pass user choices to tuyaInterface, and
 * last preselects both controls from the values tuyaInterface reports. The listeners share
 * tuyaInterface, so it is assigned before any of them is attached. showError switches between an
 * error panel and the content panel and needs the view to exist.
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
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsTuyaSmartPlugSettingsFragment : AdvancedDeviceSettingsFragmentAbstract() {

    private val TAG = AdvancedDeviceSettingsTuyaSmartPlugSettingsFragment::class.qualifiedName

    /**
     * Null until onViewCreated builds it; the listeners and the preselection reach it only through
     * null-safe calls.
     */
    var tuyaInterface: DeviceTuyaSmartPlug? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_tuya_smartplug_settings_fragmnet, container, false)
    }

    /**
     * One spinner entry pairing a PowerOnState with a string resource. ArrayAdapter shows each
     * item's toString, so the label is looked up from ctx each time a row is drawn.
     */
    class PowerOnStateType(
        val ctx: Context,
        val stringId: Int,
        val mode: DeviceTuyaSmartPlug.PowerOnState
    ) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an AdvancedDeviceSettingsActivity host, the method returns before any control is
        // wired and tuyaInterface stays null.
        val activity = (activity as AdvancedDeviceSettingsActivity?) ?: return
        val home = AppSettings.getInstance(activity).currentHome
        val homeId = home?.getHomeId() ?: 0L
        // A missing home or device falls back to 0L and an empty id instead of stopping.
        // currentDev must be null or a TuyaDeviceItem, because any other type makes this cast
        // throw.
        val tuyaId = (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: ""

        tuyaInterface = DeviceTuyaSmartPlug(activity, homeId, tuyaId)

        // This order fixes the spinner positions (0 OFF, 1 ON, 2 MEMORY), which both the listener
        // and the preselection index into.
        val modelList = arrayOf<PowerOnStateType>(
            PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_off, DeviceTuyaSmartPlug.PowerOnState.OFF),
            PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_on, DeviceTuyaSmartPlug.PowerOnState.ON),
            PowerOnStateType(activity, R.string.devices_settings_switch_settings_power_on_state_last_state, DeviceTuyaSmartPlug.PowerOnState.MEMORY)
        )

        val modelAdapter = ArrayAdapter<PowerOnStateType>(activity, R.layout.simple_spinner_item, modelList)
        modelAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).adapter = modelAdapter
        requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Spinner also calls this for selections made in code, so the preselection
                    // below is passed to setPowerOnState as well.
                    modelAdapter.getItem(position)?.let { modeItem ->
                        tuyaInterface?.setPowerOnState(modeItem.mode)
                    }
                    return
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }

        // The handler reads isChecked after the click has already toggled the switch, so
        // setPowerOffDps gets the new state.
        requireView().findViewById<SwitchCompat>(R.id.smart_plug_auto_power_off_switcher).setOnClickListener { view ->
            if (view == requireView().findViewById<SwitchCompat>(R.id.smart_plug_auto_power_off_switcher)) {
                tuyaInterface?.setPowerOffDps(requireView().findViewById<SwitchCompat>(R.id.smart_plug_auto_power_off_switcher).isChecked)
            }
        }

        if (tuyaInterface != null) {
            // Preselect the entry matching the device's current power-on state (-1 if none)
            requireView().findViewById<AppCompatSpinner>(R.id.switch_power_on_power_list).setSelection(
                modelList.indexOfFirst { it.mode == tuyaInterface!!.getPowerOnState() }
            )

            // A null from getPowerOffDps leaves the switch unchecked. Setting isChecked in code
            // does not fire the click listener, so this value is not passed back to
            // setPowerOffDps.
            requireView().findViewById<SwitchCompat>(R.id.smart_plug_auto_power_off_switcher).isChecked = tuyaInterface?.getPowerOffDps() ?: false
        }
    }

    /**
     * Call this only while the fragment has a view, since requireView throws otherwise. The error
     * text is set only when the panel is shown.
     */
    fun showError(show: Boolean) {
        if (show) {
            requireView().findViewById<TextView>(R.id.error_text)?.setText(R.string.devices_settings_config_read_config_error)
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false on every call.
     */
    override fun onNext(): Boolean {
        return false
    }
}
