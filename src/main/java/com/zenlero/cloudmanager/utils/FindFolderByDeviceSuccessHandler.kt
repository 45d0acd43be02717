/*
 * Looks up devId in the current home and stores where the device lives in folderAndAccount. Shared
 * devices take priority and map to rootId with the shared device's name. Owned devices map to the
 * number parsed from their room's name, or -1 with no room. If the device is in neither list,
 * folderAndAccount is left unchanged.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.bean.HomeBean
import kotlin.jvm.internal.Ref

internal class FindFolderByDeviceSuccessHandler(
	private val home: Ref.ObjectRef<HomeBean?>,
	private val manager: TuyaManager,
	private val devId: String,
	private val folderAndAccount: Ref.ObjectRef<TuyaManager.FolderAndAccount?>,
	private val rootId: Long
) : () -> Unit {
	override fun invoke() {
		// Also sets the shared home reference, so later steps in the flow see it as non-null.
		home.element = AppSettings.getInstance(manager.activity).currentHome
		Log.e(manager.TAG, "home = ${home.element} devId = $devId devList size = ${home.element?.deviceList?.size}")
		home.element?.deviceList?.forEach {
			Log.e(manager.TAG, "${it.name} ${it.devId}")
		}
		val sharedBean = home.element?.sharedDeviceList?.firstOrNull { it.devId == devId }
		val deviceBean = home.element?.deviceList?.firstOrNull { it.devId == devId }
		// A device present in both lists is reported under rootId with its shared name.
		if (sharedBean != null) {
			Log.e(manager.TAG, "FOUND IT in shared devices")
			folderAndAccount.element = TuyaManager.FolderAndAccount("", rootId, sharedBean.name)
		} else {
			if (deviceBean != null) {
				val roomBean = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(devId)
				// The room name holds a numeric id; -1 when the device has no room
				val roomId = roomBean?.name?.toLong() ?: -1L
				folderAndAccount.element = TuyaManager.FolderAndAccount("", roomId, deviceBean.name)
				Log.e(manager.TAG, "FOUND IT $roomId ${roomBean?.name} ${roomBean?.roomId} ${deviceBean.name} $deviceBean")
			}
		}
	}
}
