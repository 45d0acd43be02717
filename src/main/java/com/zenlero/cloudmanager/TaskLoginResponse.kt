/*
 * Async block run after a login response: it opens the cloud folder found for the account, or sets
 * up the cloud directory when none was found.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.AnkoAsyncContext

class TaskLoginResponse(
    private val folderAccount: TuyaManager.FolderAndAccount,
    private val activity: MainActivity,
    private val account: AccountSettingsItem,
    private val intent: Intent?
) :
    (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        // Only a positive folder id counts as found; 0 or a negative id falls through to
        // initCloudDir with the account's own login and the optional Intent.
        if (folderAccount.folderId > 0L) {
            activity.chooseFolderCloud(folderAccount.folderId, false)
        } else {
            activity.initCloudDir(account, account.login, intent)
        }
    }
}
