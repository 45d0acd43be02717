/*
 * Runs on the UI thread and delivers folderAndAccount's value, as it stands at run time, to
 * callback; the Context argument is unused.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import kotlin.jvm.internal.Ref

internal class FindFolderByDeviceUiCallback(
	private val callback: (TuyaManager.FolderAndAccount?) -> Unit,
	private val folderAndAccount: Ref.ObjectRef<TuyaManager.FolderAndAccount?>
) : (Context) -> Unit {
	override fun invoke(runOnUiThread: Context) {
		callback(folderAndAccount.element)
	}
}
