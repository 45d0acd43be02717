/*
 * Lets the user view and edit three power meter alarms, each kept as an 8-character hex slot
 * inside one string data point (DPS 17). When the view is created, a DeviceMyersPowerMeter is
 * built for the current home and device, and the three alarms are parsed out of that string. Each
 * alarm gets a switch row and a number field. Any toggle or confirmed edit changes the in-memory
 * Alarm and calls setAlarm, which re-reads DPS 17, patches only that alarm's slot and writes the
 * whole string back. showError swaps the content panel for an error panel.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceMyersPowerMeter
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsMyersPowerMeterAlarmSettingsFragment: AdvancedDeviceSettingsFragmentAbstract() {
    /**
     * These three are set in onViewCreated from slots 1, 2 and 3; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var highConsumptionAlarm: Alarm
    lateinit var highVoltageAlarm: Alarm
    lateinit var lowVoltageAlarm: Alarm
    /**
     * This is null until onViewCreated runs, and getAlarm and setAlarm then see no data.
     */
    var tuyaInterface: DeviceMyersPowerMeter? = null

    /**
     * The id is the 1-based slot in DPS 17, so id 3 covers characters 16 to 23. The listeners
     * change enabled and value in place before each write.
     */
    data class Alarm(val id:Int, var enabled: Boolean, var value: Int) {

    }

    private val TAG:String? = AdvancedDeviceSettingsMyersPowerMeterAlarmSettingsFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_myers_power_meter_alarm_settings_fragmnet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns without binding anything when the fragment has no host activity.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return

        // A missing home falls back to id 0, and a device that is not a TuyaDeviceItem falls back
        // to an empty tuya id.
        tuyaInterface = DeviceMyersPowerMeter(activity, (AppSettings.getInstance(activity).currentHome?.homeId ?: 0L), (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")


        // The alarms must be read before the views below are filled, since each row's starting
        // state comes from them.
        highConsumptionAlarm = getAlarm(1)
        highVoltageAlarm = getAlarm(2)
        lowVoltageAlarm = getAlarm(3)

        requireView().findViewById<SwitchCompat>(R.id.high_consumption_switcher).isChecked = highConsumptionAlarm.enabled
        // Tapping anywhere in the row flips the switch by hand and enables the field only while
        // the alarm is on. The change is then sent to the device at once.
        requireView().findViewById<ConstraintLayout>(R.id.high_consumption_switcher_layout).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.high_consumption_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.high_consumption_switcher).isChecked
            requireView().findViewById<AppCompatEditText>(R.id.high_consumption_textview).isEnabled = requireView().findViewById<SwitchCompat>(R.id.high_consumption_switcher).isChecked
            highConsumptionAlarm.enabled = requireView().findViewById<SwitchCompat>(R.id.high_consumption_switcher).isChecked
            setAlarm(highConsumptionAlarm)
        }

        requireView().findViewById<AppCompatEditText>(R.id.high_consumption_textview).isEnabled = highConsumptionAlarm.enabled
        requireView().findViewById<AppCompatEditText>(R.id.high_consumption_textview).setText(highConsumptionAlarm.value.toString())
        // Confirming the field parses an integer. Empty or non-numeric text keeps the previous
        // value, and that value is still written back. Returning true consumes the editor action.
        requireView().findViewById<AppCompatEditText>(R.id.high_consumption_textview).setOnEditorActionListener { v, actionId, _ ->
            highConsumptionAlarm.value = v.text.toString().toIntOrNull() ?: highConsumptionAlarm.value
            setAlarm(highConsumptionAlarm)

            //Скрываем клавиатуру
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            true
        }



        requireView().findViewById<SwitchCompat>(R.id.high_voltage_switcher).isChecked = highVoltageAlarm.enabled
        // This row is wired the same way as the high consumption row, for slot 2.
        requireView().findViewById<ConstraintLayout>(R.id.high_voltage_switcher_layout).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.high_voltage_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.high_voltage_switcher).isChecked
            requireView().findViewById<AppCompatEditText>(R.id.high_voltage_textview).isEnabled = requireView().findViewById<SwitchCompat>(R.id.high_voltage_switcher).isChecked
            highVoltageAlarm.enabled = requireView().findViewById<SwitchCompat>(R.id.high_voltage_switcher).isChecked
            setAlarm(highVoltageAlarm)
        }

        requireView().findViewById<AppCompatEditText>(R.id.high_voltage_textview).isEnabled = highVoltageAlarm.enabled
        requireView().findViewById<AppCompatEditText>(R.id.high_voltage_textview).setText(highVoltageAlarm.value.toString())
        requireView().findViewById<AppCompatEditText>(R.id.high_voltage_textview).setOnEditorActionListener { v, actionId, _ ->
            highVoltageAlarm.value = v.text.toString().toIntOrNull() ?: highVoltageAlarm.value
            setAlarm(highVoltageAlarm)

            //Скрываем клавиатуру
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            true
        }


        requireView().findViewById<SwitchCompat>(R.id.low_voltage_switcher).isChecked = lowVoltageAlarm.enabled
        // This row is wired the same way, for slot 3.
        requireView().findViewById<ConstraintLayout>(R.id.low_voltage_switcher_layout).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.low_voltage_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.low_voltage_switcher).isChecked
            requireView().findViewById<AppCompatEditText>(R.id.low_voltage_textview).isEnabled = requireView().findViewById<SwitchCompat>(R.id.low_voltage_switcher).isChecked
            lowVoltageAlarm.enabled = requireView().findViewById<SwitchCompat>(R.id.low_voltage_switcher).isChecked

            setAlarm(lowVoltageAlarm)
        }

        requireView().findViewById<AppCompatEditText>(R.id.low_voltage_textview).isEnabled = lowVoltageAlarm.enabled
        requireView().findViewById<AppCompatEditText>(R.id.low_voltage_textview).setText(lowVoltageAlarm.value.toString())
        requireView().findViewById<AppCompatEditText>(R.id.low_voltage_textview).setOnEditorActionListener { v, actionId, _ ->
            lowVoltageAlarm.value = v.text.toString().toIntOrNull() ?: lowVoltageAlarm.value
            setAlarm(lowVoltageAlarm)

            //Скрываем клавиатуру
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            true
        }

    }

    // Each alarm takes 8 hex chars in DPS 17: 2 chars prefix, 2 chars on/off flag, 4 chars value
    private fun getAlarm(id: Int): Alarm {
        // A missing string, or one shorter than id * 8, gives a disabled alarm with value 0.
        val arr = tuyaInterface?.getStringDpsValue(17)?.takeIf { it.length >= id * 8 }?.toByteArray() ?: return Alarm(id, false, 0)
        // The flag is the two hex chars at offset +2 within the slot, and the value is the four at
        // +4. For example, slot 2 holding xx0100F0 gives enabled true and value 240. Non-hex chars
        // at those places throw NumberFormatException.
        return Alarm(id, String(arr!!, (id-1) * 8 + 2, 2).toInt(16).toString() == "1", (String(arr, (id-1)*8+4, 4)).toInt(16).toString().toInt())
    }

    private fun setAlarm(alarm: Alarm) {
        // Reading the current string again on each call keeps the other two slots as the device
        // last reported them.
        val stringData = tuyaInterface?.getStringDpsValue(17)
        // With no DPS 17 value or one too short for this alarm's slot, nothing is written.
        if (stringData != null && stringData.length >= alarm.id * 8) {
            // The value is clamped to 0..65535 so it fits four hex digits: 240 becomes 00f0, 70000
            // becomes ffff, and -5 becomes 0000.
            val hexValue = Integer.toHexString(alarm.value.coerceIn(0, 0xFFFF)).padStart(4, '0')
            var newStr = ""
            val enabledStr = if (alarm.enabled) "01" else "00"
            //Меняем включен-выключен

            newStr = stringData.replaceRange((alarm.id-1) * 8 + 2, (alarm.id-1) * 8 + 4, enabledStr)
            //Меняем значение
            newStr = newStr.replaceRange((alarm.id-1) * 8 + 4, (alarm.id-1) * 8 + 8, hexValue)

            // Both replacements keep the string's length, so the value offsets are still right
            // after the flag is swapped. The whole patched string is then written to DPS 17.
            tuyaInterface?.setStringDpsValue(17, newStr)
        }
    }

    /**
     * Returns false unconditionally, and nothing is saved here, since each edit is already written
     * as it is made.
     */
    override fun onNext(): Boolean {
        return false
    }

    /**
     * With isError true, shows the read-config error message and hides the settings. With false,
     * it restores the settings and hides the error panel, leaving its text as it was.
     */
    fun showError(isError: Boolean) {
        if (isError) {
            this.requireView().findViewById<TextView>(R.id.error_text)?.setText(R.string.devices_settings_config_read_config_error)
            this.requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.VISIBLE
            this.requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE
        } else {
            this.requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.GONE
            this.requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.VISIBLE
        }
    }
}
