/*
 * Shows the camera motion settings for the device held by the hosting AlarmSettingsActivity and
 * writes each change back through the device's ITuyaInterface. onViewCreated shows or hides each
 * settings block according to what the device reports it supports, fills the controls from the
 * device's current values, and attaches listeners. Every write follows the same order: register a
 * settings listener, start the activity's loading animation, then call the setter; the listener
 * stops the animation on success or failure. The schedule block opens a separate schedule screen
 * for the Tuya device. updateBatteryLevel maps the stored alarm level back onto the battery
 * seekbar, and a failed battery write calls it to restore the controls.
 */
package com.zenlero.cloudmanager.alarmsettingsfragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AlarmSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceSettings
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.myers.alarms.MyersAlarmScheduleSettingsActivity

class AlarmSettingsCameraFragment: AlarmSettingsFragmentAbstract() {
    private val TAG = AlarmSettingsCameraFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.alarm_settings_motion_config_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an AlarmSettingsActivity host there is no device to read, so every block keeps
        // the visibility set in the layout and no listeners are attached.
        val act = activity as? AlarmSettingsActivity ?: return
        requireView().findViewById<RelativeLayout>(R.id.alarm_schedule_block).setOnClickListener {
            // The cast requires the activity's current device to be a TuyaDeviceItem when the
            // block is clicked; its tuyaId goes to the schedule screen as an extra.
            val item = act.currentDev as TuyaDeviceItem
            val intent: Intent = Intent(act, MyersAlarmScheduleSettingsActivity::class.java)
            intent.putExtra("tuya_device_id_intent_name", item.tuyaId)
            startActivityForResult(intent, 1)
        }

        val device = act.devInterface
        // Everything below applies only when the device implements ITuyaInterface; otherwise the
        // blocks stay as the layout declares them.
        if (device is ITuyaInterface) {
            val iti = device as ITuyaInterface
            //pirSensitivity: seekbar steps 0..3, shown as 25% each
            if (iti.isSupportPIR()) {
                requireView().findViewById<ConstraintLayout>(R.id.motion_sens_block).visibility = VISIBLE
                // There are four steps, 0..3, and the device value is assigned directly as
                // progress; SeekBar clamps values outside that range, so a sensitivity of 2 shows
                // as 2 * 25 = 50%.
                requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).max = 3
                requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).progress = iti.getPIRSens()
                requireView().findViewById<TextView>(R.id.motion_sens_text).text = (requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).progress * 25).toString() + "%"
                requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    // The write is sent only when the user releases the thumb, so one drag sends
                    // one request rather than one per step.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        var progress = 0
                        // If seekBar is null, progress stays 0 and the lowest step is sent.
                        if (seekBar?.progress != null)
                            progress = seekBar?.progress!!
                        // The label is updated before the device confirms; onFailed resets it from
                        // the device.
                        requireView().findViewById<TextView>(R.id.motion_sens_text).text = (progress * 25).toString() + "%"
                        // The listener is registered before setPIRSens, so the result of this
                        // write reaches this handler.
                        device.setITuyaSettingsListener(object : ITuyaInterface.ITuyaSettingsListener {
                            override fun onSuccess() {
                                act.stopLoadingAnimation()
                            }

                            override fun onFailed() {
                                act.stopLoadingAnimation()
                                // The callback can arrive after the fragment's view is destroyed,
                                // and requireView would then throw IllegalStateException, so the
                                // handler returns first.
                                if (view == null) return
                                // Resets the thumb to the sensitivity the device still holds.
                                requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).progress = device.getPIRSens()
                                requireView().findViewById<TextView>(R.id.motion_sens_text).text = if (device.getPIRState()) (requireView().findViewById<SeekBar>(R.id.motion_sens_seekbar).progress * 25).toString() + "%" else "75%"
                            }
                        })
                        act.startLoadingAnimation()
                        device.setPIRSens(progress)
                    }
                })
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.motion_sens_block).visibility = GONE
            }
            //batteryLowAlarm
            if (act.devInterface?.isSupportSetting(DeviceSettings.BATTERY_ALARM_SETTINGS) == true) {
                requireView().findViewById<ConstraintLayout>(R.id.battery_level_block).visibility = VISIBLE
                requireView().findViewById<SeekBar>(R.id.battery_level_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        var progress = 0
                        if (seekBar?.progress != null)
                            progress = seekBar?.progress!!
                        // seekbar step -> battery alarm level in percent
                        val levelProgress = when (progress) {
                            0 -> 20
                            1 -> 30
                            2 -> 40
                            else -> 50
                        }
                        // The label shows the new level before the device confirms; a failure
                        // resets it through updateBatteryLevel.
                        requireView().findViewById<TextView>(R.id.battery_level_text).text = "${levelProgress}%"
                        device.setITuyaSettingsListener(object : ITuyaInterface.ITuyaSettingsListener {
                            override fun onSuccess() {
                                act.stopLoadingAnimation()
                            }

                            override fun onFailed() {
                                act.stopLoadingAnimation()
                                // Re-reads the level the device still holds, which moves the thumb
                                // and label back.
                                updateBatteryLevel()
                            }
                        })
                        act.startLoadingAnimation()
                        device.setBatteryAlarmLevel(levelProgress)
                    }
                })
                // Fills the controls after the listener is attached; setting progress in code does
                // not trigger onStopTrackingTouch, so no write is sent.
                updateBatteryLevel()
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.battery_level_block).visibility = GONE
            }
            //humanoidFiltering
            if (iti.isSupportHumanoidFiltering()) {
                requireView().findViewById<ConstraintLayout>(R.id.humanoid_filtering_switcher_block).visibility = VISIBLE
                requireView().findViewById<SwitchCompat>(R.id.humanoid_filtering_switcher).isChecked = iti.getHumanoidFiltering()
                // The whole block is the click target; the switch is flipped only in onSuccess, so
                // it keeps its old state when the write fails.
                requireView().findViewById<ConstraintLayout>(R.id.humanoid_filtering_switcher_block).setOnClickListener {
                    device.setITuyaSettingsListener(object : ITuyaInterface.ITuyaSettingsListener {
                        override fun onSuccess() {
                            act.stopLoadingAnimation()
                            // view?. is used because the callback may arrive after the view is
                            // gone.
                            view?.findViewById<SwitchCompat>(R.id.humanoid_filtering_switcher)?.let { it.isChecked = !it.isChecked }
                        }

                        override fun onFailed() {
                            act.stopLoadingAnimation()
                        }
                    })
                    act.startLoadingAnimation()
                    // Sends the opposite of what the switch currently shows; the switch keeps
                    // showing the old value until onSuccess flips it.
                    device.setHumanoidFiltering(!requireView().findViewById<SwitchCompat>(R.id.humanoid_filtering_switcher).isChecked)
                }
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.humanoid_filtering_switcher_block).visibility = GONE
            }
            //LEDIndicator
            if (iti.isSupportLEDIndicator()) {
                requireView().findViewById<ConstraintLayout>(R.id.led_indicator_switcher_block).visibility = VISIBLE
                requireView().findViewById<SwitchCompat>(R.id.led_indicator_switcher).isChecked = iti.getLEDIndicator()
                // Uses the same confirm-then-flip order as humanoid filtering: request the
                // inverse, then flip the switch only on success.
                requireView().findViewById<ConstraintLayout>(R.id.led_indicator_switcher_block).setOnClickListener {
                    device.setITuyaSettingsListener(object : ITuyaInterface.ITuyaSettingsListener {
                        override fun onSuccess() {
                            act.stopLoadingAnimation()
                            view?.findViewById<SwitchCompat>(R.id.led_indicator_switcher)?.let { it.isChecked = !it.isChecked }
                        }

                        override fun onFailed() {
                            act.stopLoadingAnimation()
                        }
                    })
                    act.startLoadingAnimation()
                    device.setLEDIndicator(!requireView().findViewById<SwitchCompat>(R.id.led_indicator_switcher).isChecked)
                }
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.led_indicator_switcher_block).visibility = GONE
            }
        }
    }

    /**
     * Called during setup and after a failed battery write, so it reflects whatever level the
     * device holds.
     */
    fun updateBatteryLevel() {
        val act = activity as? AlarmSettingsActivity ?: return
        val device = act.devInterface
        if (device is ITuyaInterface) {
            val battLevel = device.getBatteryAlarmLevel()
            // Reverses the step-to-level table in onStopTrackingTouch; any level other than 20, 30
            // or 40 lands on step 3, so 45 gives step 3.
            requireView().findViewById<SeekBar>(R.id.battery_level_seekbar).progress = when (battLevel) {
                20 -> 0
                30 -> 1
                40 -> 2
                else -> 3
            }
            // The label shows the raw stored level, so a level of 45 reads 45% while the thumb
            // sits on the step that sends 50.
            requireView().findViewById<TextView>(R.id.battery_level_text).text = "${battLevel}%"
        }
    }
}
