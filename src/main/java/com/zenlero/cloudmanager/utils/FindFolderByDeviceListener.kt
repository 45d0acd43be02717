/*
 * Completion listener for the same flow: on success it first resolves the folder through
 * successHandler, then passes folderAndAccount's current value to callback in every case, possibly
 * null.
 */
package com.zenlero.cloudmanager.utils

import kotlin.jvm.internal.Ref

internal class FindFolderByDeviceListener(
	private val successHandler: () -> Unit,
	private val callback: (TuyaManager.FolderAndAccount?) -> Unit,
	private val folderAndAccount: Ref.ObjectRef<TuyaManager.FolderAndAccount?>
) : TuyaManager.OnFinishedListener {
	override fun finished(success: Boolean) {
		if (success) {
			successHandler()
		}
		callback(folderAndAccount.element)
	}
}
