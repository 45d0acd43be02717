/*
 * A wizard step shown when the device being added is already bound to another account. It lets the
 * user send an unbind request or close the wizard. The send button passes the current account and
 * `message` to TuyaManager.sendFeedback. The callback's boolean then chooses between the
 * activity's success state and an error plus the bottom card.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager

class EasyWifiAlreadyBoundErrorStep0 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiAlreadyBoundErrorStep0::class.qualifiedName
    var message: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.easywifi_already_bound_error_step0, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not EasyWifiAddDeviceActivity, the view stays inflated but neither button
        // gets a listener.
        val activity = getActivity() as? EasyWifiAddDeviceActivity ?: return
        view.findViewById<Button>(R.id.send_request_btn).setOnClickListener { _ ->
            if (getActivity() == null) return@setOnClickListener
            val tuyaManager = TuyaManager(activity)
            // `message` starts out empty and is sent as it stands, so it must be assigned before
            // the user taps the button.
            tuyaManager.sendFeedback(AppSettings.getInstance(activity).currentAccount, message) {
                if (it) {
                    activity.setSentRequestSuccess()
                } else {
                    // A failed request keeps the user on this step with the error shown, so they
                    // can tap send again.
                    activity.setError(R.string.wizards_wirelessconnect_device_is_already_bounded_unbind_request_not_sent)
                    activity.showBottomCardView(true)
                }
            }
        }
        view.findViewById<TextView>(R.id.cancel_btn).setOnClickListener { _ ->
            activity.closeActivity()
        }
    }
}
