/*
 * Block for Anko's async runner that logs MainActivity into the account named in a result Intent.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import org.jetbrains.anko.AnkoAsyncContext

class AccountChangeLoginTask(
    private val activity: MainActivity,
    private val data: Intent
) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        // A missing extra yields an empty login rather than null.
        val newLogin = data.getStringExtra("change_account_intent_name") ?: ""
        activity.loginAccount(newLogin)
    }

}
