package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

/**
 * The first instructions step of a Tuya pairing flow (reset the device): it also asks Tuya for the
 * activator token that the pairing step after it uses; a failure shows the wizard's error page.
 */
abstract class EasyWifiTuyaResetStepAbstract(@LayoutRes layoutId: Int) : EasyWifiInfoStepAbstract(layoutId) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as? EasyWifiAddDeviceActivity ?: return
        val tuyaManager = TuyaManager(activity)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun onActivatorTokenGot(token: String) {
                activity.tuyaActivatorToken = token
            }

            override fun finished(success: Boolean) {
                if (!success) activity.runOnUiThread { activity.setError(R.string.wizards_common_configuration_failed) }
            }
        }
        tuyaManager.getActivatorToken()
    }
}
