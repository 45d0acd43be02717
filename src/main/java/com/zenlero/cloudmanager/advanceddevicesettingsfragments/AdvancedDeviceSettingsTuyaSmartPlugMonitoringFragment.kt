/*
 * Shows two readings from a Tuya smart plug. Once the view exists, it builds a DeviceTuyaSmartPlug
 * for the host activity's current device. It then fills the volts and watt fields from two of the
 * plug's integer data-point values, each divided by ten. The fields are written only in
 * onViewCreated. showError swaps between an error panel and the content panel.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

class AdvancedDeviceSettingsTuyaSmartPlugMonitoringFragment
    : AdvancedDeviceSettingsFragmentAbstract() {

    private val TAG = this::class.qualifiedName
    // Stays null until onViewCreated builds it.
    var tuyaInterface: DeviceTuyaSmartPlug? = null

    class PowerOnStateType(
        val ctx: Context,
        val stringId: Int,
        val mode: DeviceTuyaSmartPlug.PowerOnState
    ) {
        override fun toString(): String {
            return ctx.getString(stringId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.advanced_device_settings_tuya_smartplug_monitoring_fragmnet,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only an AdvancedDeviceSettingsActivity host is handled; otherwise the method returns and
        // the fields keep their layout values.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return
        // A null current home gives 0L, and below a null current device gives an empty tuya id.
        val homeId = AppSettings.getInstance(activity).currentHome?.homeId ?: 0L

        tuyaInterface = DeviceTuyaSmartPlug(
            activity,
            homeId,
            (activity.currentDev as TuyaDeviceItem?)?.tuyaId ?: ""
        )

        tuyaInterface?.let {
            // Integer division truncates: a stored 2305 is shown as 230, not 230.5.
            val volts = it.getIntDpsValue(20)/10
            requireView().findViewById<AppCompatEditText>(R.id.smart_plug_monitoring_volts_value).setText("${volts}")

            // The value read with id 19 fills the watt field, truncated the same way.
            val watt = it.getIntDpsValue(19)/10
            requireView().findViewById<AppCompatEditText>(R.id.smart_plug_monitoring_watt_value).setText("${watt}")
        }
    }

    override fun onNext(): Boolean {
        return false
    }

    // Shows the read-config error text and hides the content when error is true, and reverses both
    // otherwise. Missing views are skipped by the null checks, but requireView throws if the
    // fragment has no view.
    fun showError(error: Boolean) {
        if (error) {
            if (null != requireView().findViewById<TextView>(R.id.error_text)) {
                requireView().findViewById<TextView>(R.id.error_text)
                    .setText(R.string.devices_settings_config_read_config_error)
            }
            if (null != requireView().findViewById<ConstraintLayout>(R.id.error_view)) {
                requireView().findViewById<ConstraintLayout>(R.id.error_view).visibility =
                    View.VISIBLE
            }
            if (null != requireView().findViewById<LinearLayout>(R.id.content_view)) {
                requireView().findViewById<LinearLayout>(R.id.content_view).visibility =
                    View.GONE
            }
        } else {
            if (null != requireView().findViewById<ConstraintLayout>(R.id.error_view)) {
                requireView().findViewById<ConstraintLayout>(R.id.error_view).visibility =
                    View.GONE
            }
            if (null != requireView().findViewById<LinearLayout>(R.id.content_view)) {
                requireView().findViewById<LinearLayout>(R.id.content_view).visibility =
                    View.VISIBLE
            }
        }
    }
}
