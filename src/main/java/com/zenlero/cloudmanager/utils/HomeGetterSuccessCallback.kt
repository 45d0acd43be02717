/*
 * Handles a home-creation result and logs both outcomes at error level.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log

import com.tuya.smart.home.sdk.bean.HomeBean
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback

internal class HomeGetterSuccessCallback(private val manager: TuyaManager) : ITuyaHomeResultCallback {
    override fun onSuccess(homeBean: HomeBean) {
        Log.e(manager.TAG, "Home created! ${homeBean.name}")
        // The new home's id is passed on to fetch its details; onFinished is not called on this
        // success path.
        manager.getHomeDetail(homeBean.homeId)
    }

    override fun onError(errorCode: String, errorMsg: String) {
        Log.e(manager.TAG, "onError createHome($errorCode, $errorMsg)")
        // Any creation error ends the flow with false.
        manager.onFinished?.finished(false)
    }

}
