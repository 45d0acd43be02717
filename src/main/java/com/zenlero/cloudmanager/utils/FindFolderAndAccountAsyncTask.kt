/*
 * Anko background task body that only runs the supplied step and ignores the async context.
 */
package com.zenlero.cloudmanager.utils

import org.jetbrains.anko.AnkoAsyncContext

internal class FindFolderAndAccountAsyncTask(private val next: () -> Unit) : (AnkoAsyncContext<TuyaManager>) -> Unit {
	override fun invoke(doAsync: AnkoAsyncContext<TuyaManager>) {
		next()
	}
}
