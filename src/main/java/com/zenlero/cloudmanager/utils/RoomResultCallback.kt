/*
 * Continues device placement once a room is created: on success it stores the new room in roomBean
 * and adds deviceId to it. On failure it reports false to the manager's finish listener, if one is
 * set.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.tuya.smart.home.sdk.bean.RoomBean
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback
import kotlin.jvm.internal.Ref

class RoomResultCallback(
	private val manager: TuyaManager,
	private val roomBean: Ref.ObjectRef<RoomBean>,
	private val deviceId: String
) : ITuyaRoomResultCallback {
	override fun onSuccess(bean: RoomBean?) {
		Log.e(manager.TAG, "addRoom success $bean")
		roomBean.element = bean
		manager.addDeviceToRoom(roomBean.element, deviceId)
	}

	override fun onError(errorCode: String?, errorMessage: String?) {
		Log.e(manager.TAG, "addRoom error $errorCode $errorMessage")
		manager.onFinished?.finished(false)
	}
}
