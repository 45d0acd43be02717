/*
 * Shows the door-open, door-close and low-battery notification switches for one reed switch device
 * and keeps them in step with the Tuya cloud. onViewCreated takes the device from the host
 * activity, loads the current rule states through getNotificationStatus, and wires each row so a
 * tap flips its switch and calls setNotificationStatus. setNotificationStatus sends the ids of
 * every switched-off rule, then calls getNotificationStatus again on success, so the switches end
 * up showing what the server returned. The three MSG constants are the rule ids used both to match
 * query results and to build the update request.
 */
package com.zenlero.cloudmanager.alarmsettingsfragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudmanager.AlarmSettingsReedSwitchActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceMyersReedSwitch
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.myers.alarms.MyersAlarmScheduleSettingsActivity
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.ITuyaDataCallback

class AlarmSettingsReedSwitchFragment : AlarmSettingsFragmentAbstract() {

    /**
     * Rule ids compared against Notification.id in query results and sent in ruleIds when their
     * switch is off.
     */
    private val MSG_OPEN_DOOR: String = "Zao3p7dzKig5ERp8"
    private val MSG_CLOSE_DOOR: String = "OHdKMrjSLhHDqRor"
    private val MSG_LOW_POWER: String = "oqssaZIusrEFY7YV"

    private val TAG = this::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.alarm_settings_reed_switch_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The nullable cast lets a detached fragment (null activity) return before any listener is
        // set; a host of another type throws.
        val activity = activity as AlarmSettingsReedSwitchActivity? ?: return
        // Throws ClassCastException if the activity's device is not a TuyaDeviceItem.
        val currentDev = activity.currentDev as TuyaDeviceItem

        requireView().findViewById<RelativeLayout>(R.id.alarm_schedule_block).setOnClickListener {
            val intent = Intent(activity, MyersAlarmScheduleSettingsActivity::class.java)
            intent.putExtra("tuya_device_id_intent_name", currentDev.tuyaId)
            // Passes the device id to the schedule screen under request code 1.
            startActivityForResult(intent, 1)
        }

        getNotificationStatus(currentDev.tuyaId)

        // Tapping the whole row flips the switch before the update, so setNotificationStatus reads
        // the new state.
        requireView().findViewById<ConstraintLayout>(R.id.door_open_block).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.door_open_switcher).isChecked =
                !requireView().findViewById<SwitchCompat>(R.id.door_open_switcher).isChecked
            setNotificationStatus(currentDev.tuyaId)
        }

        requireView().findViewById<ConstraintLayout>(R.id.door_close_block).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.door_close_switcher).isChecked =
                !requireView().findViewById<SwitchCompat>(R.id.door_close_switcher).isChecked
            setNotificationStatus(currentDev.tuyaId)
        }

        requireView().findViewById<ConstraintLayout>(R.id.low_battery_block).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.low_battery_switcher).isChecked =
                !requireView().findViewById<SwitchCompat>(R.id.low_battery_switcher).isChecked
            setNotificationStatus(currentDev.tuyaId)
        }

    }


    /**
     * Queries the device's rules and copies each known rule's enabled flag onto its switch;
     * unknown ids are ignored, and switches with no matching entry keep their state.
     */
    fun getNotificationStatus(devId: String) {
        val params = HashMap<String, Any>()
        params["devId"] = devId
        TuyaHomeSdk.getRequestInstance()
            .requestWithApiName("tuya.m.linkage.rule.product.query", "1.0", params, String::class.java, object : ITuyaDataCallback<String>{
                override fun onSuccess(result: String?) {

                    val type = object : TypeToken<List<DeviceMyersReedSwitch.Notification>>() {}.type
                    val notifications = Gson().fromJson<List<DeviceMyersReedSwitch.Notification>>(result, type)

                    // The callback can arrive after the view is destroyed, so results are dropped
                    // when there is no view.
                    val root = view ?: return
                    for (notification in notifications) {
                        if (notification.id == MSG_OPEN_DOOR) {
                            root.findViewById<SwitchCompat>(R.id.door_open_switcher).isChecked = notification.enabled
                        } else if (notification.id == MSG_CLOSE_DOOR) {
                            root.findViewById<SwitchCompat>(R.id.door_close_switcher).isChecked = notification.enabled
                        } else if (notification.id == MSG_LOW_POWER) {
                            root.findViewById<SwitchCompat>(R.id.low_battery_switcher).isChecked = notification.enabled
                        }
                    }

                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    Log.e(TAG, "getNotificationStatus.onError() ${errorCode}, ${errorMessage}")
                }
            })
    }

    /**
     * Sends the ids of all switches that are off and marks the request disabled when at least one
     * is off. For example, with door-open and low-battery off, ruleIds is MSG_OPEN_DOOR and
     * MSG_LOW_POWER joined by a comma and disabled is true; with all on, ruleIds is empty and
     * disabled is false.
     */
    private fun setNotificationStatus(devId: String) {

        val ruleIds = ArrayList<String>()
        if (!requireView().findViewById<SwitchCompat>(R.id.door_open_switcher).isChecked) {
            ruleIds.add(MSG_OPEN_DOOR)
        }
        if (!requireView().findViewById<SwitchCompat>(R.id.door_close_switcher).isChecked) {
            ruleIds.add(MSG_CLOSE_DOOR)
        }
        if (!requireView().findViewById<SwitchCompat>(R.id.low_battery_switcher).isChecked) {
            ruleIds.add(MSG_LOW_POWER)
        }

        val params = HashMap<String, Any>()
        params["devId"] = devId
        params["disabled"] = ruleIds.isNotEmpty()

        // Joins the ids with commas and no trailing separator.
        var ruleIdsValue = ""
        for (item in ruleIds) {
            if (ruleIdsValue.isNotEmpty()) {
                ruleIdsValue += ","
            }
            ruleIdsValue += item
        }

        params["ruleIds"] = ruleIdsValue

        TuyaHomeSdk.getRequestInstance()
            .requestWithApiName("tuya.m.linkage.dev.warn.set", "1.0", params, String::class.java, object : ITuyaDataCallback<String>{
                override fun onSuccess(result: String?) {
                    // Reloads from the server so the switches reflect the state actually stored.
                    getNotificationStatus(devId)
                }

                // On failure the locally flipped switch stays as tapped and is not rolled back.
                override fun onError(errorCode: String?, errorMessage: String?) {
                    Log.e(TAG, "setNotificationStatus() ${errorCode}, ${errorMessage}")
                }
            })
    }
}
