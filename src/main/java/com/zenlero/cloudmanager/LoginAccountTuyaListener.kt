/*
 * Completion listener that, once TuyaManager finishes, passes the stored login response, account,
 * root folder and optional intent to the activity's procceedLoginResponse.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.doAsync

class LoginAccountTuyaListener(private val activity: MainActivity, private val loginResponse: SecurityLoginResponse?, private val account: AccountSettingsItem, private val rootFolder: Long?, private val intent: Intent?) : TuyaManager.OnFinishedListener {

    override fun finished(success: Boolean) {
        // Runs through Anko's doAsync off the UI thread; the success flag is ignored.
        doAsync {
            activity.procceedLoginResponse(loginResponse, account, rootFolder, intent)
        }
    }
}
