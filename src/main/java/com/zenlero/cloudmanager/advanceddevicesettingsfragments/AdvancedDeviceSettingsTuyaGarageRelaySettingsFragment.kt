/*
 * Builds the advanced settings page for a Tuya garage relay. It creates a DeviceTuyaGarageRelay
 * for the current home and selected device, then binds a mode spinner, an interval seek bar and a
 * power-on switch to that object. User edits go into the device object through toggleMode,
 * relayIntervalChanged and powerOnPowerMode. The listener installed in onViewCreated pushes
 * power-on and interval changes from the device back into the views. Calls made through
 * tuyaInterface do nothing until onViewCreated has created it, and close detaches the listener
 * again.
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
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsTuyaGarageRelaySettingsFragment: AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsTuyaGarageRelaySettingsFragment::class.qualifiedName
    var tuyaInterface: DeviceTuyaGarageRelay? = null
    private var mVideoSettings: IDevice.VideoSettings? = null

    /**
     * Spinner entry pairing a mode with its label; ArrayAdapter displays items through toString,
     * so the localized string resource is what the user sees.
     */
    class SwitchType(val ctx: Context, val stringId: Int, val mode: ITuyaInterface.SwitchMode) {
        override fun toString() : String {
            return ctx.getString(stringId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.advanced_device_settings_tuya_garage_relay_settings_fragmnet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = (activity as AdvancedDeviceSettingsActivity?) ?: return
        val home = AppSettings.getInstance(activity).currentHome

        // Falls back to home id 0L and an empty device id when there is no current home or the
        // current device is not a TuyaDeviceItem.
        tuyaInterface = DeviceTuyaGarageRelay(activity, home?.homeId?:0L, (activity.currentDev as TuyaDeviceItem?)?.tuyaId?:"")

        requireView().findViewById<ConstraintLayout>(R.id.relay_power_on_power).setOnClickListener(clickListener)

        val modeMode2 = ITuyaInterface.SwitchMode.MOMENTARY
        val modeMode3 = ITuyaInterface.SwitchMode.INTERLOCK
        // Only momentary and interlock are offered, and the later setSelection looks the device's
        // mode up by its position in this array.
        val modes = arrayOf(SwitchType(activity, R.string.devices_settings_relay_settings_relay_mode_mode2_inching, modeMode2), SwitchType(activity, R.string.devices_settings_relay_settings_relay_mode_mode3_interlock, modeMode3))
        val adapter = ArrayAdapter(activity, R.layout.simple_spinner_item, modes)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).adapter = adapter
        requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {
            // A missing adapter item ends the callback, so neither the device nor the interval
            // block is touched.
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val switchType = adapter.getItem(i) ?: return
                tuyaInterface?.toggleMode(switchType.mode)
                // The interval setting only applies to momentary mode, so the block is hidden for
                // interlock.
                requireView().findViewById<ConstraintLayout>(R.id.relay_interval_block).visibility = if (switchType.mode == ITuyaInterface.SwitchMode.MOMENTARY) View.VISIBLE else View.GONE
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Each seek bar step is half a second, so progress 3 is shown as "1.5" followed by the
        // seconds label.
        requireView().findViewById<TextView>(R.id.relay_interval_text).text = "${String.format("%.1f", (requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress+0)* 0.5)} ${getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)}"
        requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                i: Int,
                b: Boolean
            ) {
                // Runs for user drags and for programmatic progress changes alike, so the label
                // stays in step when the device reports a new interval.
                requireView().findViewById<TextView>(R.id.relay_interval_text).text = "${String.format("%.1f", (i+0)* 0.5)} ${getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The value is written only when the drag ends, not on every step, so a single drag
            // sends a single update.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The device value is five units per step: progress 3 becomes 15.
                tuyaInterface?.relayIntervalChanged = (requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress + 0)*5
            }
        })

        tuyaInterface?.let { dev ->
            requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).let { spinner ->
                spinner.setSelection(modes.indexOfFirst { it.mode == dev.getMode() })
            }
            // Reverses the factor of five used when saving; integer division drops any remainder,
            // so a device value of 17 shows as progress 3.
            requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress = dev.relayIntervalChanged/5

            requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked = dev.powerOnPowerMode

            // Only the power-on and interval callbacks update this page; garage state and
            // per-relay events are received and ignored.
            dev.tuyaGarageRelayListener = object: DeviceTuyaGarageRelay.TuyaGarageRelayListener {
                override fun onGarageStateChanged(state: ITuyaInterface.GarageState) {
                }

                override fun onRelayChanged(relay: Int, state: Boolean) {
                }

                override fun onRelayTimerChanged(relay: Int, state: Int) {
                }

                override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
                    requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked = state
                }

                override fun onRelayIntervalChanged(interval: Int) {
                    // Setting progress here does not call onStopTrackingTouch, so a
                    // device-reported interval is not written back to the device.
                    requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress = interval/5
                }
            }
        }
    }

    /**
     * Switches between the error panel with the read-config message and the settings content;
     * exactly one of the two is visible after each call.
     */
    fun showError(showError: Boolean) {
        if (showError) {
            requireView().findViewById<TextView>(R.id.error_text)?.let {
                it.setText(R.string.devices_settings_config_read_config_error)
            }
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.let {
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.content_view)?.let {
                it.visibility = View.GONE
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.let {
                it.visibility = View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.content_view)?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    override fun onNext(): Boolean {
        return false
    }

    override fun close() {
        // Clears the listener so device callbacks no longer reach this page after it closes.
        tuyaInterface?.tuyaGarageRelayListener = null
    }

    /**
     * Taps on the whole power-on row toggle the switch, and the new checked state is then sent to
     * the device.
     */
    private val clickListener: (View) -> Unit = {view ->
        when (view) {
            // The tapped view is matched by equality against the row looked up from the current
            // view.
            requireView().findViewById<ConstraintLayout>(R.id.relay_power_on_power) -> {
                requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked
                tuyaInterface?.powerOnPowerMode = requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked
            }

        }
    }


}
