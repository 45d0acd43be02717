/*
 * Background task body that picks where to go after login: a positive folder id opens that folder
 * directly, and any other id initializes the cloud directory for the account.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.AnkoAsyncContext

internal class LoginFolderTask(private val folderAndAccount: TuyaManager.FolderAndAccount, private val activity: MainActivity, private val account: AccountSettingsItem, private val email: String, private val intent: Intent?) : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<MainActivity>) {
        // Example: folderId 42 opens folder 42; folderId 0 takes the initCloudDir branch with the
        // email and intent.
        if (folderAndAccount.folderId > 0) {
            activity.chooseFolderCloud(folderAndAccount.folderId, false)
        } else {
            activity.initCloudDir(account, email, intent)
        }
    }
}
