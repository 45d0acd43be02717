/*
 * Shows and edits a power meter's balance limit and its limit alarm through Tuya data points
 * (DPs). onViewCreated builds a DeviceMyersPowerMeter for the current home and device, reads DPs
 * 12, 13 and 17 into two switches and two edit fields, and wires the listeners. Row taps go to
 * clickListener, which flips the matching switch, enables or disables its field and writes the new
 * state. Editor actions write DPs 14 and 15 or the alarm. getAlarm and setAlarm decode and patch
 * one 8-character slot of the hex string in DP 17, and limitAlarm holds the decoded alarm between
 * edits.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.annotation.SuppressLint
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
import com.tuya.smart.home.sdk.bean.HomeBean

class AdvancedDeviceSettingsMyersPowerMeterSettingsFragment : AdvancedDeviceSettingsFragmentAbstract() {

    /**
     * The id picks the alarm's slot in DP 17. enabled and value are mutable, so listeners change
     * this one instance and pass it back to setAlarm.
     */
    data class Alarm constructor(val id: Int, var enabled: Boolean, var value: Int)

    /**
     * Every DP call goes through ?., so while this is null nothing is read or written.
     */
    var tuyaInterface: DeviceMyersPowerMeter? = null
    /**
     * Set in onViewCreated. The message-row branch of clickListener and the message field's editor
     * listener read it.
     */
    lateinit var limitAlarm: Alarm

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.advanced_device_settings_myers_power_meter_settings_fragmnet, viewGroup, false)
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the fragment has no activity, setup stops here, leaving tuyaInterface null and
        // limitAlarm unset.
        val activity = (activity as AdvancedDeviceSettingsActivity?) ?: return

        val currentHome: HomeBean? = AppSettings.getInstance(activity).currentHome
        // A missing home falls back to id 0, and a missing device falls back to an empty id,
        // instead of failing.
        tuyaInterface = DeviceMyersPowerMeter(
            activity,
            currentHome?.homeId ?: 0,
            (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: "")

        val dpLimitOnOff = tuyaInterface?.getBoolDpsValue(12)
        // A missing DP 12 and a false DP 12 both leave the switch off.
        this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_layout_switcher).isChecked = (dpLimitOnOff == true)
        val dpBalanceLimitLayout = this.requireView().findViewById<ConstraintLayout>(R.id.settings_limit_layout)
        dpBalanceLimitLayout.setOnClickListener(clickListener)
        // Integer division drops the last two digits, for example 12345 is shown as 123.
        val dpBalanceLimitValueInt = tuyaInterface?.getIntDpsValue(13)?.let { it / 100 }
        val dpBalanceLimitValue = dpBalanceLimitValueInt.toString()

        var dpBalanceLimitView = this.requireView().findViewById<AppCompatEditText>(R.id.balance_data)
        dpBalanceLimitView.isEnabled = (dpLimitOnOff == true)
        dpBalanceLimitView.setText(dpBalanceLimitValue)
        // Each editor action sets DP 14 to true, then sends the typed number to DP 15 as entered,
        // without the ×100 scaling used when DP 13 is read.
        dpBalanceLimitView.setOnEditorActionListener { it, _, _ ->
            tuyaInterface?.setBoolDpsValue(14, true)
            // Empty or non-numeric text is not sent.
            it.text.toString().toIntOrNull()?.let { v -> tuyaInterface?.setIntDpsValue(15, v) }
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)

            // Returning true marks the action as handled, so the default editor behaviour does not
            // also run.
            return@setOnEditorActionListener true
        }

        // Alarm 4 uses characters 24 to 31 of DP 17.
        limitAlarm = getAlarm(4)
        this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_msg_layout_switcher).isChecked = (limitAlarm.enabled)
        dpBalanceLimitView = this.requireView().findViewById<AppCompatEditText>(R.id.balance_data_msg)
        val dpBalanceLimitMessageLayout = this.requireView().findViewById<ConstraintLayout>(R.id.settings_limit_msg_layout)
        dpBalanceLimitMessageLayout.setOnClickListener(clickListener)
        dpBalanceLimitView.isEnabled = limitAlarm.enabled
        dpBalanceLimitView.setText(limitAlarm.value.toString())
        dpBalanceLimitView.setOnEditorActionListener { it, _, _ ->
            it.text.toString().toIntOrNull()?.takeIf { v -> v in 0..0xFFFF }?.let { v ->
                limitAlarm.value = v
                setAlarm(limitAlarm)
            }
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)

            return@setOnEditorActionListener true
        }
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private val clickListener: (View) -> Unit = { view ->
        when (view) {
            requireView().findViewById<ConstraintLayout>(R.id.settings_limit_layout) -> {
                this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_layout_switcher).isChecked =
                    !this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_layout_switcher).isChecked

                // DP 12 gets the switch's new state, and the limit field is enabled only while the
                // switch is on.
                tuyaInterface?.setBoolDpsValue(12, this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_layout_switcher).isChecked)
                this.requireView().findViewById<AppCompatEditText>(R.id.balance_data).isEnabled = this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_layout_switcher).isChecked
            }
            requireView().findViewById<ConstraintLayout>(R.id.settings_limit_msg_layout) -> {
                this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_msg_layout_switcher).isChecked =
                    !this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_msg_layout_switcher).isChecked

                this.requireView().findViewById<AppCompatEditText>(R.id.balance_data_msg).isEnabled = this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_msg_layout_switcher).isChecked
                // The new flag is written at once through setAlarm. The stored value is kept.
                limitAlarm.enabled = this.requireView().findViewById<SwitchCompat>(R.id.settings_limit_msg_layout_switcher).isChecked
                setAlarm(limitAlarm)
            }
        }
    }

    // Each alarm takes 8 hex chars in DP 17: enabled flag at offset 2, value at offset 4
    private fun getAlarm(alarmId: Int): Alarm {
        // The string must reach the end of this alarm's slot, for example 32 characters for alarm
        // 4. The bytes are read back as text by offset.
        val param = tuyaInterface?.getStringDpsValue(17)?.takeIf { it.length >= alarmId * 8 }?.toByteArray()
        // For alarm 4, characters 26–27 are parsed as hex. Only the result 1 counts as enabled,
        // and text that is not hex throws.
        val enabled = param?.let { String(it, 2 + (alarmId - 1) * 8, 2).toInt(16).toString() } == "1"
        // For alarm 4, characters 28–31 are the value, for example "01F4" gives 500.
        val alarmValue = param?.let { String(it, 4 + (alarmId - 1) * 8, 4).toInt(16) }

        // If DP 17 is absent or too short for the alarm's slot, the value defaults to 0.
        return Alarm(alarmId, enabled, alarmValue ?: 0)
    }

    private fun setAlarm(alarm: Alarm) {
        var str = tuyaInterface?.getStringDpsValue(17)
        // With no DP 17 string, or one too short for this alarm's slot, nothing is written, and
        // the alarm edit stays local.
        if (str!=null && str.length >= alarm.id * 8){
            // Lowercase hex, left-padded to four digits, for example 500 becomes "1f4" and then
            // "01f4".
            val value = Integer.toHexString(alarm.value).padStart(4, '0')
            // replaceRange excludes its end index. Only the flag and value characters change, so
            // the first two characters of each slot and the other alarms are kept as read.
            str = str.replaceRange(2+(alarm.id - 1) * 8, 4+(alarm.id - 1) * 8, if (alarm.enabled) "01" else "00")
            str = str.replaceRange(4+(alarm.id - 1) * 8, 8+(alarm.id - 1) * 8, value)
            tuyaInterface?.setStringDpsValue(17, str)
        }
    }

    /**
     * Switches between the error panel and the content. Views the layout lacks are skipped through
     * the nullable lookups.
     */
    fun showError(show: Boolean) {
        if (show) {
            requireView().findViewById<TextView?>(R.id.error_text)
                ?.setText(R.string.devices_settings_config_read_config_error)

            requireView().findViewById<ConstraintLayout?>(R.id.error_view)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout?>(R.id.content_view)?.visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout?>(R.id.error_view)?.visibility = View.GONE
            requireView().findViewById<LinearLayout?>(R.id.content_view)?.visibility = View.VISIBLE
        }
    }

    /**
     * Always reports false to the caller.
     */
    override fun onNext(): Boolean {
        return false
    }

    private val TAG = AdvancedDeviceSettingsMyersPowerMeterSettingsFragment::class.qualifiedName
}
