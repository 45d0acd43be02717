/*
 * After TuyaManager reports completion, rebuilds the device list on the UI thread with a fresh
 * DevicesFragment rooted at the activity's device tree.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.utils.TuyaManager
import java.io.Serializable

class InitCloudDirTuyaListener(private val activity: MainActivity, private val intent: Intent?) : TuyaManager.OnFinishedListener {

    override fun finished(success: Boolean) {
        activity.runOnUiThread {
            activity.stopLoadingAnimation()
            activity.devicesFragment = DevicesFragment()
            activity.devicesFragment?.initDevices(activity, activity.devicesTree!!)
            activity.setDevicesFragment()
            // With an intent, the fragment's current item is attached as current_folder_name and
            // the intent is started for a result with request code 1.
            if (intent != null) {
                intent.putExtra("current_folder_name", activity.devicesFragment?.currentItem as Serializable?)
                activity.startActivityForResult(intent, 1)
            }
        }
    }
}
