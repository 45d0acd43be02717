/*
 * Removes one user's access to a shared device in two steps: from the device's shared-user list it
 * picks the entry for email, then asks the share service to disable that member, leaving the final
 * result to DisableShareCallback.
 */
package com.zenlero.cloudmanager.utils

import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback

internal class RemoveSharedDeviceCallback(private val devId: String, private val manager: TuyaManager, private val email: String) : ITuyaResultCallback<List<SharedUserInfoBean>> {
    override fun onSuccess(result: List<SharedUserInfoBean>?) {
        // Exact, case-sensitive match on userName; the first match wins, and a null list counts as
        // no match.
        val item = result?.find { it.userName == email }
        if (item != null) {
            TuyaHomeSdk.getDeviceShareInstance().disableDevShare(devId, item.memeberId, DisableShareCallback(manager))
        } else {
            // No such user means there is nothing to disable, so the removal reports false.
            manager.onFinished?.finished(false)
        }
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        manager.onFinished?.finished(false)
    }

}
