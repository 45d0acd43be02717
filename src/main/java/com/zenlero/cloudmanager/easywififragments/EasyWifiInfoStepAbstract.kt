package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

/**
 * A step that only shows its instructions, text and picture; the host's next button moves on.
 * A step with getsToken is the first one of a Tuya pairing flow: it asks Tuya for the activator
 * token that the pairing step after it uses, and a failure shows the wizard's error page.
 */
abstract class EasyWifiInfoStepAbstract(
    @LayoutRes private val layoutId: Int,
    private val getsToken: Boolean = false
) : EasyWifiAbstractFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as? EasyWifiAddDeviceActivity ?: return
        if (!getsToken) return
        val tuyaManager = TuyaManager(activity)
        tuyaManager.setOnFinished(object : TuyaManager.OnFinishedListener {
            override fun onActivatorTokenGot(token: String) {
                activity.tuyaActivatorToken = token
            }

            override fun finished(success: Boolean) {
                if (!success) activity.runOnUiThread { activity.setError(R.string.wizards_common_configuration_failed) }
            }
        })
        tuyaManager.getActivatorToken()
    }
}
