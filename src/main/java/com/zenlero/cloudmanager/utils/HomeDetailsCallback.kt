/*
 * Caches the home details result in TuyaManager's static fields and timestamps the request on both
 * success and failure. On error the cache is cleared to null before the handler receives false, so
 * callers never see a stale home after a failed request.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.tuya.smart.home.sdk.bean.HomeBean
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback
import java.util.Calendar

class HomeDetailsCallback(private val handler: (Boolean, HomeBean?) -> Unit, private val manager: TuyaManager) : ITuyaHomeResultCallback {
	override fun onSuccess(bean: HomeBean) {
		TuyaManager.savedHomeBean = bean
		TuyaManager.lastHomeBeanRequest = Calendar.getInstance().timeInMillis
		// The handler runs after the cache is set, so it can read savedHomeBean directly.
		handler(true, TuyaManager.savedHomeBean)
		Log.e(manager.TAG, "SLOW HANDLER")
	}

	override fun onError(errorCode: String, errorMsg: String) {
		TuyaManager.lastHomeBeanRequest = Calendar.getInstance().timeInMillis
		TuyaManager.savedHomeBean = null
		handler(false, TuyaManager.savedHomeBean)
	}
}
