/*
 * Adapts a Tuya data callback to a Boolean handler: true on any success, whatever the result
 * value, and false on error.
 */
package com.zenlero.cloudmanager.utils

import com.tuya.smart.sdk.api.ITuyaDataCallback

class DeleteDndPresetItemCallback(private val handler: (Boolean) -> Unit) : ITuyaDataCallback<Boolean> {
	override fun onSuccess(result: Boolean?) {
		handler.invoke(true)
	}

	override fun onError(errorCode: String?, errorMessage: String?) {
		handler.invoke(false)
	}
}
