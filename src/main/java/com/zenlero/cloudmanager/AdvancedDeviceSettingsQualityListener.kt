/*
 * Turns a quality choice into a launch of CloudLinkActivity for the current device and the channel
 * index picked earlier. The device and index are wrapped in a one-element CloudDevChannels list
 * and serialized to JSON with Gson. That JSON is passed along with the settings item's name and
 * the chosen quality as intent extras.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.google.gson.GsonBuilder
import com.zenlero.cloudmanager.adapters.ChooseQualityAdapter
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseQualityFragment
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.skipRecursiveFieldsStrategy
import java.util.ArrayList

class AdvancedDeviceSettingsQualityListener(private val activity : AdvancedDeviceSettingsActivity,
                                             private val index : Int, private val item : SettingsItem
) : AdvancedDeviceSettingsChooseQualityFragment.OnQualitySelectedListener {
    override fun onSelected(quality: ChooseQualityAdapter.QualityType) {
        // Recursive fields are skipped so the device tree can be serialized
        val gsonCameraList = GsonBuilder()
            .addSerializationExclusionStrategy(skipRecursiveFieldsStrategy)
            .create()
        val cameraList = ArrayList<CloudDevChannels>()
        // The cast throws unless currentDev is a CloudDeviceItem.
        cameraList.add(CloudDevChannels(activity.currentDev as CloudDeviceItem ,index))
        val intent = Intent(activity, CloudLinkActivity::class.java).apply {

            this.putExtra("cloud_multiply_selection_result_intent_name",
                gsonCameraList.toJson(cameraList))

            this.putExtra("title_intent_name",item.name)
            this.putExtra("quality_type_intent_name", quality)
        }
        // Every listener in this package uses request code 1, so the activity's result handling
        // cannot tell these launches apart by code.
        activity.startActivityForResult(intent,1)
    }
}
