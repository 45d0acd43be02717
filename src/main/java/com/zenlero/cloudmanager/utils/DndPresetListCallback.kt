/*
 * Receives the do-not-disturb preset list, logs every entry, and hands the handler only the
 * presets whose JSON devIds array contains deviceId. An error and a null result both give an empty
 * list, so each callback invocation calls the handler once with a non-null list.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.google.gson.Gson
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO

class DndPresetListCallback(
	private val handler: (List<DeviceAlarmNotDisturbVO>) -> Unit,
	private val manager: TuyaManager,
	private val deviceId: String
) : ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>> {
	override fun onSuccess(result: ArrayList<DeviceAlarmNotDisturbVO>?) {
		result?.let {
			for (r in it) {
				Log.e(
					manager.TAG,
					"${r.devIds} ${r.startTime} ${r.endTime} ${r.loops} ${r.timezone} ${r.timezoneId} ${r.id} ${r.isAllDevIds}"
				)
			}
		}
		val list = result?.filter {
			// A null parse result counts as no match; for example, devIds ["a","b"] with deviceId
			// "b" keeps the preset.
			val devIds = Gson().fromJson<ArrayList<String>>(it.devIds, DndDevIdsTypeToken().type)
			devIds?.contains(deviceId) == true
		}
		// Copying into a fresh ArrayList gives the handler a mutable list even when result was
		// null.
		handler(arrayListOf<DeviceAlarmNotDisturbVO>().apply { addAll(list ?: arrayListOf()) })
	}

	override fun onError(errorCode: String?, errorMessage: String?) {
		Log.e(manager.TAG, "getDNDList.onError $errorCode $errorMessage")
		handler(arrayListOf())
	}
}
