/*
 * Lets the user delete the device held by the hosting AdvancedDeviceSettingsActivity. The delete
 * button opens a confirmation dialog. On confirmation, the item's runtime type picks one of four
 * removal paths: a cloud request that drops shared access, a cloud request that deletes an owned
 * device by hardware ID, a TuyaManager removal, or removal of a local tree node followed by saving
 * the device list. Every successful path ends in closeAndRefresh on the activity. Failures show a
 * cloud error, using -1 when no server code is available.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeleteSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.adapters.SettingsItemAdapterListener
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.TuyaManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdvancedDeviceSettingsDeleteDeviceFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsDeleteDeviceFragment::class.qualifiedName
    var menus: List<SettingsItem> = ArrayList()

    var settingsItemAdapterListener: SettingsItemAdapterListener = object : SettingsItemAdapterListener {
        override fun onTap(item: SettingsItem) {

        }
    }

    /**
     * Overrides the base default of true, so this screen answers false.
     */
    override fun onNext(): Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.advanced_device_settings_delete_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns without wiring the button or text when the fragment has no activity.
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return
        view.findViewById<Button>(R.id.delete_btn).setOnClickListener {
            // currentDev is read when the button is tapped, and the !! throws if it is null at
            // that moment.
            askUserDeleteDevice(devAdvSettingAct.currentDev!!)
        }

        // Only an owned, non-shared cloud device gets the cloud notification text; shared cloud
        // devices, Tuya devices and local items all get the local-device text.
        view.findViewById<TextView>(R.id.error_text).setText(
            if (devAdvSettingAct.currentDev is CloudDeviceItem && !(devAdvSettingAct.currentDev!! as CloudDeviceItem).isShared)
                R.string.devices_settings_delete_device_cloud_device_notification
            else
                R.string.devices_settings_delete_device_local_device_notification
        )
    }

    /**
     * Запросить у пользователя подтверждение о удалении устройства.
     */
    fun askUserDeleteDevice(item: TreeItem) {
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return

        val dialog = Dialog(devAdvSettingAct)
        val yesNoDialog = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        yesNoDialog.findViewById<TextView>(R.id.message).setText(R.string.devices_confirmation_delete_device)
        yesNoDialog.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)

        yesNoDialog.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // CloudDeviceItem is tested before TuyaDeviceItem, and any other TreeItem is treated
            // as a local tree entry.
            when (item) {
                is CloudDeviceItem -> if (item.isShared) {
                    deleteSharedCloudDevice(item)
                } else {
                    deleteCloudDevice(item)
                }
                is TuyaDeviceItem -> {
                    deleteTuyaDevice(item)
                }
                else -> deleteLocalItem(item)
            }
            // The dialog closes as soon as deletion starts, so the network paths report their
            // results after it is gone.
            dialog.dismiss()
        }

        yesNoDialog.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(yesNoDialog)

        // Clears the activity's reference however the dialog closes, whether by either button or
        // by cancelling.
        dialog.setOnDismissListener {
            devAdvSettingAct.currentDialog = null
        }
        setDialogWidth(devAdvSettingAct, dialog)

        dialog.show()

        // Stored after show, so the activity holds the open dialog until the dismiss listener
        // above resets it.
        devAdvSettingAct.currentDialog = dialog
    }

    /**
     * Удалить расшаренную камеру
     */
    fun deleteSharedCloudDevice(item: DeviceItem) {
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return
        val appSettings = AppSettings.getInstance(devAdvSettingAct)


        // The request names the camera by cloudID and the user by the signed-in account from
        // AppSettings.
        CloudApiManager.getInstance(devAdvSettingAct).zenleroAPI
            .deleteSharedAccessForCamera(
                DeleteSharedAccessForCameraRequest(
                    item.cloudID,
                    appSettings.signedAccount
                )
            )
            .enqueue(object : Callback<ErrorResponse> {
                override fun onResponse(
                    call: Call<ErrorResponse>,
                    response: Response<ErrorResponse>
                ) {

                    // An error_code of 0 means success. When the body is null, as Retrofit returns
                    // for non-2xx responses, nothing is shown and the screen stays open.
                    devAdvSettingAct.runOnUiThread {
                        response.body()?.let {
                            if (it.error_code == 0)
                                devAdvSettingAct.closeAndRefresh()
                            else {
                                showCloudError(devAdvSettingAct, it.error_code)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                    devAdvSettingAct.runOnUiThread {
                        // A transport failure carries no server code, so the generic -1 is passed
                        // to showCloudError.
                        showCloudError(devAdvSettingAct, -1)
                    }
                }
            })
    }

    /**
     * Удалить общее, не общее Tuya-устройство
     */
    fun deleteTuyaDevice(item: TuyaDeviceItem) {
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return
        val tuyaManager = TuyaManager(devAdvSettingAct)
        // On success the screen closes and refreshes; on failure the generic -1 cloud error is
        // shown on the UI thread.
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun finished(success: Boolean) {
                if (success) {
                    devAdvSettingAct.closeAndRefresh()
                } else {
                    devAdvSettingAct.runOnUiThread {
                        showCloudError(
                            devAdvSettingAct, -1
                        )
                    }
                }
            }
        }

        // isOwned chooses between removing the device itself and only removing this user's shared
        // access to it.
        if (item.isOwned)
            tuyaManager.removeDevice(item.tuyaId)
        else
            tuyaManager.removedSharedDevice(item.tuyaId)
    }

    /**
     * Удалить локальное устройство из дерева устройств
     */
    fun deleteLocalItem(item: TreeItem) {
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return

        // Top-level items have no parent, so they are removed from the root deviceTree. If both
        // the parent and the root are null, nothing is removed and the screen stays open.
        val node = item.parent ?: AppSettings.getInstance(devAdvSettingAct).deviceTree
        if (node != null) {
            node.children.remove(item)
            // The change is saved after the in-memory removal and before closing, so the refreshed
            // screen reflects the saved tree.
            AppSettings.getInstance(devAdvSettingAct).saveDevices()
            devAdvSettingAct.closeAndRefresh()
        }
    }

    /**
     * Удалить камеру
     */
    fun deleteCloudDevice(item: DeviceItem) {
        val devAdvSettingAct = activity as AdvancedDeviceSettingsActivity? ?: return


        // The device's MAC string is converted by macStrToLong into the numeric hardware ID the
        // request expects.
        CloudApiManager.getInstance(devAdvSettingAct).zenleroAPI
            .deleteUserDevice(DeviceHwidRequest(macStrToLong(item.addressMAC)))
            .enqueue(object : Callback<ErrorResponse> {
                override fun onResponse(
                    call: Call<ErrorResponse>,
                    response: Response<ErrorResponse>
                ) {

                    // Same result handling as the shared-device path: code 0 closes and refreshes,
                    // other codes are shown, and a null body shows nothing.
                    devAdvSettingAct.runOnUiThread {
                        response.body()?.let {
                            if (it.error_code == 0)
                                devAdvSettingAct.closeAndRefresh()
                            else {
                                showCloudError(devAdvSettingAct, it.error_code)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                    devAdvSettingAct.runOnUiThread {
                        showCloudError(devAdvSettingAct, -1)
                    }
                }
            })
    }
}
