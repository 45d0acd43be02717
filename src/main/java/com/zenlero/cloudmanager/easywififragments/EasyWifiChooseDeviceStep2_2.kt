package com.zenlero.cloudmanager.easywififragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.ChooseAccountActivity2
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapter
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeAdapterListener
import com.zenlero.cloudmanager.adapters.ChooseDeviceTypeItem
import com.zenlero.cloudmanager.utils.AppSettings

/**
 * Lets the user pick a device type. With Tuya enabled the full list is shown; otherwise only the
 * Wi-Fi camera is offered. Navigation happens on tap, not through onNext.
 */
class EasyWifiChooseDeviceStep2_2 : EasyWifiAbstractFragment(){
    private val TAG = EasyWifiChooseDeviceStep2_2::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.easywifi_choose_device_step2_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val addActivity = getActivity() as EasyWifiAddDeviceActivity
        val settings = AppSettings.getInstance(addActivity)
        requireView().findViewById<RecyclerView>(R.id.device_type_list)
            .setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.device_type_list)
            .layoutManager = LinearLayoutManager(addActivity)
        if (AppSettings.getInstance(requireActivity()).tuyaEnabled) {
            requireView().findViewById<RecyclerView>(R.id.device_type_list)
                .adapter = ChooseDeviceTypeAdapter(
                addActivity,
                arrayListOf(
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_cloud_robot,
                        R.drawable.camera1
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_battery_camera,
                        R.drawable.battery_camera
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_doorbell,
                        R.drawable.doorbell
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_ip_intercom,
                        R.drawable.intercom
                    ),

                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_smart_sensor,
                        R.drawable.reed_switch
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_smart_plug,
                        R.drawable.smart_plug
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_smart_relay,
                        R.drawable.relay4
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_smart_meter,
                        R.drawable.power_meter
                    ),
                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_smart_hub,
                        R.drawable.smarthub
                    ),
                ),
                object : ChooseDeviceTypeAdapterListener {
                    override fun onTap(textID: Int) {
                        // Any text id not matched here falls back to WIFI_CAMERA.
                        val deviceType = when (textID) {
                            R.string.wizards_wirelessconnect_select_device_cloud_robot -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                            R.string.wizards_wirelessconnect_select_device_battery_camera -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.BATTERY_CAMERA_QR
                            R.string.wizards_wirelessconnect_select_device_doorbell -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.DOORBELL_QR
                            R.string.wizards_wirelessconnect_select_device_ip_intercom -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.INTERCOM_AP
                            R.string.wizards_wirelessconnect_select_device_smart_lock -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTLOCK_EZ
                            R.string.wizards_wirelessconnect_smart_plug -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTPLUG_EU

                            R.string.wizards_wirelessconnect_smart_relay -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTRELAY12V_EZ
                            R.string.wizards_wirelessconnect_select_device_smart_sensor -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_REED_SWITCH
                            R.string.wizards_wirelessconnect_select_device_smart_meter -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMART_POWER_METER
                            R.string.wizards_wirelessconnect_smart_hub -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTHUB
                            else -> {
                                EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                            }
                        }
                        addActivity.setDeviceType(deviceType)
                        // Every type except WIFI_CAMERA needs a signed account. Without one,
                        // account selection opens first, and the wizard advances in
                        // onActivityResult instead of here.
                        if (settings.signedAccount.isEmpty() &&
                            deviceType != EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                        ) {
                            // Choose account activity required.
                            val intent = Intent(addActivity, ChooseAccountActivity2::class.java)
                            startActivityForResult(intent, 1)
                        } else {
                            // All done next page.
                            addActivity.next()
                            // onStart hides the bottom card while choosing, so it is shown again
                            // when leaving this page.
                            addActivity.showBottomCardView(true)
                        }
                    }
                },
            )
        } else { // Tuya disabled.
            requireView().findViewById<RecyclerView>(R.id.device_type_list)
                .adapter = ChooseDeviceTypeAdapter(
                addActivity,
                arrayListOf(

                    ChooseDeviceTypeItem(
                        R.string.wizards_wirelessconnect_select_device_cloud_robot,
                        R.drawable.camera1
                    )) ,
                object : ChooseDeviceTypeAdapterListener {
                    override fun onTap(textID: Int) {
                        // Every tap here yields WIFI_CAMERA, so the account check below never
                        // starts account selection in this branch.
                        val deviceType = when (textID) {
                            R.string.wizards_wirelessconnect_select_device_cloud_robot -> EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                            else -> {
                                EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                            }
                        }
                        addActivity.setDeviceType(deviceType)
                        if (settings.signedAccount.isEmpty() &&
                            deviceType != EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA
                        ) {
                            // Choose account activity required.
                            val intent = Intent(addActivity, ChooseAccountActivity2::class.java)
                            startActivityForResult(intent, 1)
                        } else {
                            // All done next page.
                            addActivity.next()
                            addActivity.showBottomCardView(true)
                        }
                    }
                },
            )
        }
    }

    /**
     * The bottom card stays hidden while the list is on screen, because the page only advances
     * through a tap.
     */
    override fun onStart() {
        super.onStart()
        val addActivity = activity as EasyWifiAddDeviceActivity
        addActivity.showBottomCardView(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is not checked: only result code 24 with non-null data advances the
        // wizard. If the fragment is detached, the result is dropped, and the return also skips
        // the super call. The chosen account is taken from AppSettings.currentAccount, not from
        // the returned intent.
        if (resultCode == 24 && data != null) {
            // An account was chosen.
            val accountResult = activity ?:return
            (accountResult as EasyWifiAddDeviceActivity).setNewAccountResult(AppSettings.getInstance(
                accountResult).currentAccount)
            accountResult.next()
            accountResult.showBottomCardView(true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always true; choosing a type is what moves the wizard on.
     */
    override fun onNext(): Boolean {
        return true
    }
}
