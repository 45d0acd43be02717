/*
 * Drives an account-by-account search: each call pops the next login from the stack, clears the
 * cached home, records the login in currentLogin and logs in with it. Once the stack is empty, it
 * sets allProcessed and notifies the thread waiting on lock.
 */
package com.zenlero.cloudmanager.utils

import java.util.Stack
import kotlin.jvm.internal.Ref

internal class FindFolderAndAccountNextStep(private val stack: Stack<String>, private val manager: TuyaManager, private val currentLogin: Ref.ObjectRef<String>, private val allProcessed: Ref.BooleanRef, private val lock: Any) : () -> Unit {
	override fun invoke() {
		if (!stack.isEmpty()) {
			val item = stack.pop()
			// Home data from the previous account is cleared before switching to the next login.
			manager.resetHomeBean()
			currentLogin.element = item
			manager.login(item)
		} else {
			// Every account has been tried: wake the thread waiting on the lock
			allProcessed.element = true
			synchronized(lock) {
				(lock as java.lang.Object).notify()
			}
		}
	}
}
