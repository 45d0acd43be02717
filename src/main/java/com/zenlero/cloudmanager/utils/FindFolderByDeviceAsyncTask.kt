/*
 * Background step of the find-folder-by-device flow. With no home loaded, it only starts a login
 * with the current account and returns without calling callback. Otherwise it runs successHandler
 * to resolve the folder and posts the result to the UI thread through
 * FindFolderByDeviceUiCallback.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import com.tuya.smart.home.sdk.bean.HomeBean
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.runOnUiThread

internal class FindFolderByDeviceAsyncTask(
	private val home: Ref.ObjectRef<HomeBean?>,
	private val manager: TuyaManager,
	private val successHandler: () -> Unit,
	private val callback: (TuyaManager.FolderAndAccount?) -> Unit,
	private val folderAndAccount: Ref.ObjectRef<TuyaManager.FolderAndAccount?>
) : (AnkoAsyncContext<TuyaManager>) -> Unit {
	override fun invoke(doAsync: AnkoAsyncContext<TuyaManager>) {
		if (home.element == null) {
			Log.e(manager.TAG, "NO HOME, do login")
			manager.apply {
				login(AppSettings.getInstance(activity).currentAccount)
			}
		} else {
			Log.e(manager.TAG, "Home exist, call successHandler")
			// successHandler fills folderAndAccount, so it must run before the UI callback reads
			// that value.
			successHandler()
			manager.activity.runOnUiThread(FindFolderByDeviceUiCallback(callback, folderAndAccount))
		}
	}
}
