/*
 * Shows a curtain motor's settings: a direction-reverse switch and a work-time seekbar.
 * onViewCreated builds a DeviceZigbeeTuyaCurtain for the current home and selected device. It then
 * wires the controls so user changes go to the device, fills them from the device's getters, and
 * registers a listener that writes device-side changes back into them. The label follows every
 * seekbar move, but a value is sent only when the drag ends. showError swaps the content view for
 * the error view, or back again.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaCurtain
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsZigbeeTuyaCurtainSettingsFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsZigbeeTuyaCurtainSettingsFragment::class.qualifiedName

    /**
     * Set in onViewCreated; every call through it uses a safe call, so it does nothing while still
     * null.
     */
    var tuyaInterface: DeviceZigbeeTuyaCurtain? = null

    // Toggles the motor reverse switch and sends the new direction to the device
    private val clickListener = View.OnClickListener { view ->
        if(view == requireView().findViewById<ConstraintLayout>(R.id.motor_reverse)) {
            // The whole row flips the switch itself, then reads it back, so the flipped state is
            // what gets sent: unchecked becomes checked and true is sent.
            requireView().findViewById<SwitchCompat>(R.id.motor_reverse_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.motor_reverse_switcher).isChecked
            tuyaInterface?.setMotorSteering(requireView().findViewById<SwitchCompat>(R.id.motor_reverse_switcher).isChecked)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.advanced_device_settings_zigbee_tuya_curtain_settings_fragmnet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast only returns early when no activity is attached, and then no control gets
        // a listener.
        val parent = activity as AdvancedDeviceSettingsActivity? ?: return

        // A missing home falls back to id 0, and a missing device or tuyaId falls back to an empty
        // string; the object is built either way.
        tuyaInterface = DeviceZigbeeTuyaCurtain(parent, AppSettings.getInstance(parent).currentHome?.homeId ?: 0, (parent.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")

        val reverse = requireView().findViewById<ConstraintLayout>(R.id.motor_reverse)
        reverse.setOnClickListener(clickListener)

        // Starts at 10. It is replaced once progress changes, for example when progress is set to
        // 25 below, the label reads 25.
        requireView().findViewById<TextView>(R.id.motor_work_time_text)
            .text =
            "10 ${getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)}"
        requireView().findViewById<SeekBar>(R.id.motor_work_time_seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Reads progress from the seekbar instead of the callback argument; both hold
                    // the same value here.
                    requireView().findViewById<TextView>(R.id.motor_work_time_text)
                        .text =
                        "${requireView().findViewById<SeekBar>(R.id.motor_work_time_seekbar).progress} ${getString(R.string.devices_settings_relay_settings_relay_mode_mode2_inching_sec)}"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                // Sending only on release means a drag from 10 to 30 sends one value, 30, instead
                // of every step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    tuyaInterface?.setQuickCalibration(requireView().findViewById<SeekBar>(R.id.motor_work_time_seekbar).progress)
                }
            })

        // The seekbar listener is already attached, so setting progress here relabels the text.
        // Because sending happens only in onStopTrackingTouch, this seeding is not sent back to
        // the device.
        tuyaInterface?.let {
            requireView().findViewById<SeekBar>(R.id.motor_work_time_seekbar)
                .progress = it.getQuickCalibration()
            requireView().findViewById<SwitchCompat>(R.id.motor_reverse_switcher)
                .isChecked = it.getMotorSteering()
            // Device updates set the controls directly; setting the switch this way bypasses
            // clickListener, so nothing is re-sent.
            it.tuyaSmartCurtainListener = object : DeviceZigbeeTuyaCurtain.TuyaSmartCurtainListener {
                override fun onQuickCalibrationChanged(value: Int) {
                    requireView().findViewById<SeekBar>(R.id.motor_work_time_seekbar)
                        .progress = value
                }

                override fun onMotorSteeringChanged(value: Boolean) {
                    requireView().findViewById<SwitchCompat>(R.id.motor_reverse_switcher)
                        .isChecked = value
                }

            }
        }
    }

    override fun onNext(): Boolean {
        return false
    }

    /**
     * true puts the read-config error text in place and hides the content; false hides the error
     * and shows the content. Every lookup uses a safe call, so any view that is absent is skipped.
     */
    fun showError(value: Boolean) {
        if(value) {
            requireView().findViewById<TextView>(R.id.error_text)?.setText(R.string.devices_settings_config_read_config_error)
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.VISIBLE
        }
    }
}
