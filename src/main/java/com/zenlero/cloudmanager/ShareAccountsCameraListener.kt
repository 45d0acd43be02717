/*
 * Opens the share-accounts list for a cloud camera once its channel is chosen, passing that
 * camera's id and the settings item's name.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseCloudChannelFragment

class ShareAccountsCameraListener(
    private val activity: AdvancedDeviceSettingsActivity,
    private val cameras: List<CameraCloud>,
    private val item: SettingsItem
) :
    AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
    override fun onSelected(index: Int) {
        val intent = Intent(activity, ShareAccountsListActivity::class.java).apply {
            // The chosen index goes straight into cameras, so it must be a valid position in that
            // list or the lookup throws.
            this.putExtra("cloud_camera_id_intent_name", cameras[index].camera_id)
            this.putExtra("title_intent_name", item.name)
        }
        activity.startActivityForResult(intent, 1)

    }
}
