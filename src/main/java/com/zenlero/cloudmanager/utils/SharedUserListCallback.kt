/*
 * Only logs a share-list query's result, one line per shared user, or the error code and message;
 * it changes no state and passes nothing on.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback

class SharedUserListCallback(private val manager: TuyaManager) : ITuyaResultCallback<List<SharedUserInfoBean>> {
    override fun onSuccess(result: List<SharedUserInfoBean>?) {
        result?.forEach {
            Log.e(manager.TAG, "SharedUserInfoBean: ${it.memeberId} ${it.homeId} ${it.userName} ${it.remarkName} $it")
        }
    }

    override fun onError(errorCode: String?, errorMessage: String?) {
        Log.e(manager.TAG, "queryUserShareList error $errorCode $errorMessage")
    }
}
