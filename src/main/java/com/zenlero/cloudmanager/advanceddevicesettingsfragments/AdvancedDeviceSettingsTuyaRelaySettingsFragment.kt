/*
 * Shows and edits a Tuya smart relay's switch mode, momentary interval and power-on setting. When
 * the view is created it builds a DeviceTuyaSmartRelay for the activity's current device. It wires
 * the spinner, seek bar and power-on row so user changes go to that object, then copies the
 * object's current values into the widgets. A listener installed on the relay object keeps the
 * same widgets in step with later device reports. Intervals pass between the seek bar and the
 * device scaled by five, and the label shows half a second per seek bar step.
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
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsTuyaRelaySettingsFragment():
    AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = this::class.qualifiedName
    /**
     * Stays null until onViewCreated, so the ?. calls in the listeners send nothing before then.
     */
    var tuyaInterface: DeviceTuyaSmartRelay? = null

    private var mVideoSettings: IDevice.VideoSettings? = null

    /**
     * Spinner entry pairing a relay mode with its label; ArrayAdapter displays entries through
     * toString, so the label is resolved from stringId in ctx.
     */
    class SwitchType(val ctx: Context, val stringId: Int, val mode: ITuyaInterface.SwitchMode) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.advanced_device_settings_tuya_relay_settings_fragmnet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only an AdvancedDeviceSettingsActivity host is handled; with any other host, or none,
        // the method returns before anything below is wired.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return
        val ctx: Context = activity

        // A null current home gives home id 0L and a null current device gives an empty tuya id.
        tuyaInterface = DeviceTuyaSmartRelay(activity, AppSettings.getInstance(ctx).currentHome?.homeId ?: 0L, (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")


        // clickListener is a property initialised when the fragment is constructed, so it already
        // exists here although it is declared further down.
        requireView().findViewById<ConstraintLayout>(R.id.relay_power_on_power).setOnClickListener(clickListener)

        // The array order fixes the spinner positions; the initial load and device reports both
        // find a mode's position with indexOfFirst on this array.
        val switchModeList = arrayOf(
            SwitchType(ctx, R.string.devices_settings_relay_settings_relay_mode_mode1_selflock, ITuyaInterface.SwitchMode.SELFLOCK),
            SwitchType(ctx, R.string.devices_settings_relay_settings_relay_mode_mode2_inching, ITuyaInterface.SwitchMode.MOMENTARY),
            SwitchType(ctx, R.string.devices_settings_relay_settings_relay_mode_mode3_interlock, ITuyaInterface.SwitchMode.INTERLOCK)
        )

        val adapter = ArrayAdapter(ctx, R.layout.simple_spinner_item, switchModeList)
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).adapter = adapter
        requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // This also fires for programmatic setSelection calls, so the load sends the device's
            // mode back to it once; a device report sets the selection only when it differs.
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                val item = adapter.getItem(position)
                item?.let {
                    tuyaInterface?.toggleMode(it.mode)

                    // The interval block is shown only for MOMENTARY and hidden for the other two
                    // modes.
                    requireView().findViewById<ConstraintLayout>(R.id.relay_interval_block).visibility = if (item.mode == ITuyaInterface.SwitchMode.MOMENTARY) View.VISIBLE else View.GONE
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        // Label for the seekbar's current progress until the seekbar is set from the device.
        requireView().findViewById<TextView>(R.id.relay_interval_text).text = String.format("%.1f", 0.5 * requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress) + " " + getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)
        requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each step is half a second, so progress 3 shows "1.5" and the seconds label;
                // this runs for programmatic progress changes as well as user drags.
                requireView().findViewById<TextView>(R.id.relay_interval_text).text = String.format("%.1f", 0.5 * progress) + " " + getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // The interval is sent only when a drag ends, not on every step, as progress times
            // five: progress 3 is sent as 15.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                tuyaInterface?.let {
                    it.setRelayIntervalChanged(requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress * 5)
                }
            }
        })

        tuyaInterface?.let {
            // This selection triggers onItemSelected, which also sets the interval block's
            // visibility for the loaded mode.
            requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).setSelection(switchModeList.indexOfFirst { item -> item.mode == it.getMode() })
            // Reverses the scaling in onStopTrackingTouch: a device interval of 15 gives progress
            // 3, and integer division drops the remainder, so 17 also gives 3.
            requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress = it.getRelayIntervalChanged() / 5

            requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked  = it.getPowerOnPowerMode()

            it.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {
                override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {
                    val position = switchModeList.indexOfFirst { it.mode == mode }
                    // Comparing first avoids an extra onItemSelected that would send the reported
                    // mode straight back to the device.
                    if (requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).selectedItemPosition != position)
                        requireView().findViewById<AppCompatSpinner>(R.id.relay_mode_list).setSelection(position)
                }

                override fun onRelayIntervalChanged(interval: Int) {
                    // This triggers onProgressChanged, so the label follows the device;
                    // onStopTrackingTouch does not run, so nothing is sent back.
                    requireView().findViewById<SeekBar>(R.id.relay_interval_seekbar).progress = interval / 5
                }

                override fun onRelayChanged(relayChannel: Int, value: Boolean) {

                }

                override fun onRelayTimerChanged(relayChannel: Int, value: Int) {

                }

                override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
                    requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked = state
                }
            }
        }
    }

    private val clickListener: ((View) -> Unit) = { v ->
        if (v == requireView().findViewById<ConstraintLayout>(R.id.relay_power_on_power)) {
            // The switch is flipped first and then read back, so the value sent is the state now
            // shown.
            requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked
            tuyaInterface?.setPowerOnPowerMode(requireView().findViewById<SwitchCompat>(R.id.relay_power_on_power_switcher).isChecked)
        }
    }


    override fun onNext(): Boolean {
        return false
    }

    /**
     * Swaps between the error panel and the content panel. Each view is null-checked, so a layout
     * lacking one is skipped. requireView throws if the fragment has no view, so this must be
     * called while the view exists.
     */
    fun showError(error: Boolean) {
        if (error) {
            if (null != requireView().findViewById<TextView>(R.id.error_text)) {
                requireView().findViewById<TextView>(R.id.error_text).setText(R.string.devices_settings_config_read_config_error)
            }
            if (null != requireView().findViewById<ConstraintLayout>(R.id.error_view)) {
                requireView().findViewById<ConstraintLayout>(R.id.error_view).visibility = View.VISIBLE
            }
            if (null != requireView().findViewById<LinearLayout>(R.id.content_view)) {
                requireView().findViewById<LinearLayout>(R.id.content_view).visibility = View.GONE
            }
        } else {
            if (null != requireView().findViewById<ConstraintLayout>(R.id.error_view)) {
                requireView().findViewById<ConstraintLayout>(R.id.error_view).visibility = View.GONE
            }
            if (null != requireView().findViewById<LinearLayout>(R.id.content_view)) {
                requireView().findViewById<LinearLayout>(R.id.content_view).visibility = View.VISIBLE
            }
        }
    }

}
