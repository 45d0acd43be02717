package com.zenlero.cloudmanager

import android.content.Intent
import android.util.Log
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.doAsync
import java.io.Serializable

// This file shows one part of the MainActivity class: the account login flow,
// the refresh of the cloud and device trees, and the loading animation.
// Members declared in other parts of the class that this part uses are listed here:
//
// private val mLocalListAdapterListener: LocalListAdapterListener
// val naviganitonMenuAdapter: NaviganitonMenuAdapter
// fun removeFragment()
// fun chooseFolderCloud(cloudID: Long, anim: Boolean)
// fun setDevicesFragment(z: Boolean = false)
// fun showErrorFragment(error: Int, email: String, intent: Intent? = null)
// fun procceedLoginResponse(loginResponse: SecurityLoginResponse?, account: AccountSettingsItem, rootFolder: Long?, intent: Intent?)
// private fun showLoadingAnimation()
// fun stopLoadingAnimation()
class MainActivity : SwipeRightActivity() {

    val TAG:String? = MainActivity::class.qualifiedName

    var devicesTree:TreeItem? = null

    var devicesFragment: DevicesFragment? = null
    private var notificationTuyaDeviceID:String? = null
    private val mCloudListAdapterListener: CloudListAdapterListener = CloudListAdapterListener(this)
    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    // Clears the error flag of the account in the navigation menu and in the saved settings
    private fun setAccountErrorFlag(activity:MainActivity, account: AccountSettingsItem, settings:AppSettings){
        activity.naviganitonMenuAdapter.setError(account.login, false)
        val items = settings.accounts
        for (item in items) {
            if (item.login == account.login)
                item.setError(false)
        }
        // Saved once after the loop, covering every entry with a matching login.
        settings.save()
    }

    fun loginAccount(email:String, rootFolder:Long? = null, intent: Intent? = null) {

        val activity = this
        val manager = TuyaManager(this)
        manager.resetHomeBean()

        this.runOnUiThread {
            supportActionBar?.title = email
            removeFragment()
        }

        startLoadingAnimation()
        this.runOnUiThread(fun() {
            val button = findViewById<FloatingActionButton>(R.id.fab)
            button.hide()
        })
        // From here on, list events go to the cloud listener instead of the local one set at
        // construction.
        mDeviceListAdapterListener = mCloudListAdapterListener
        val appSettings = AppSettings.getInstance(this)
        // The title is already set and the button hidden when an unknown email returns here; only
        // the animation is stopped.
        val account =
            appSettings.accounts.firstOrNull({s ->s.login  == email}) ?: return stopLoadingAnimation()

        appSettings.currentAccount = account.login

        try {
            val cloudAPI = CloudApiManager.getInstance(activity)
            // Only log in when another account holds the session; if this account is already
            // signed in, the existing session is reused.
            if (appSettings.signedAccount != account.login) {
                // Cleared and saved before the request, so if the login fails or throws, no
                // account stays recorded as signed in.
                appSettings.signedAccount = ""
                appSettings.save()
                // Cookies are dropped so the previous account's session is not sent with the new
                // login.
                cloudAPI.clearCookies()

                // execute() blocks until the reply arrives, which is why UI changes in this method
                // are posted with runOnUiThread.
                val loginResponseResponse =
                    cloudAPI.zenleroAPI.login(
                        SecurityLoginRequest(
                            account.login,
                            account.password,
                            false,
                            appSettings.cloudApiKey
                        )
                    )
                        .execute()
                if (loginResponseResponse.isSuccessful) {
                    val loginResponse = loginResponseResponse.body()
                    // With Tuya enabled, the login response is handled only after the Tuya login
                    // finishes, by LoginAccountTuyaListener.
                    if (AppSettings.getInstance(this@MainActivity).tuyaEnabled){
                        val manager = TuyaManager(this@MainActivity)
                        manager.setOnFinished(LoginAccountTuyaListener(this, loginResponse, account, rootFolder, intent))
                        manager.login(account.login)
                    } else {
                        doAsync() {procceedLoginResponse(loginResponse, account, rootFolder, intent)}
                    }
                }else{
                    showErrorFragment(-1,email,intent)
                }
            }else{
                // A pending notification device takes precedence over rootFolder: the folder
                // holding that device is looked up and opened instead.
                if (notificationTuyaDeviceID != null){
                    with(TuyaManager(this@MainActivity)){
                        findFolderByDevice(notificationTuyaDeviceID?:"") { folderAndAccount ->
                            this@MainActivity.doAsync(LoginFolderTask(folderAndAccount, this@MainActivity, account, email, intent))
                        }
                    }
                } else if (rootFolder != null){
                    chooseFolderCloud(rootFolder, false)
                }else {
                    initCloudDir(account, email, intent)
                }
            }
        } catch (e: Exception) {
            showErrorFragment(-1,email,intent)
        }
    }

    fun updateDir() {
        val appSettings = AppSettings.getInstance(this)
        if (appSettings.cloudEnabled){
            // An empty currentAccount means there is nothing to refresh, so only the spinner is
            // stopped.
            if (appSettings.currentAccount.length>0) updateCloudDir()
            else devicesFragment?.stopRefresh()
        }else{
            devicesFragment?.stopRefresh()
        }
    }

    fun updateCloudDir(){
        val activity = this
        val appSettings = AppSettings.getInstance(this)
        // Computed before the async block, from the folder shown at call time, and passed to the
        // Tuya merge.
        val sameRoot = appSettings.getRootId() == devicesFragment?.currentItem?.cloudID
        val email = appSettings.currentAccount
        doAsync {
            try {
                val cloudAPI = CloudApiManager.getInstance(activity)
                val getDeviceListDirContentResponse =
                    cloudAPI.zenleroAPI.getUserDeviceListDirContent(
                        GetDeviceListDirContentRequest(devicesFragment?.currentItem?.cloudID ?: 0L)
                    ).execute()
                if (getDeviceListDirContentResponse.isSuccessful) {
                    val response = getDeviceListDirContentResponse.body()
                    // An HTTP success can still carry a server error; a nonzero error_code is
                    // shown as is, and a null body shows -1.
                    if (response!=null && response.error_code == 0) {
                        devicesTree = buildLocalTree(response)
                        if (AppSettings.getInstance(activity).tuyaEnabled) {
                            val tuya = TuyaManager(activity)
                            tuya.setOnFinished(CloudDirTuyaListener(activity))
                            // When Tuya is on, the fragment is filled by CloudDirTuyaListener
                            // after the merge, not here.
                            tuya.mergeTreeWithTuya(
                                devicesTree!!,
                                response.cameras_group_id,
                                sameRoot,
                                true
                            )
                        }else {
                            devicesFragment?.initDevices(activity,devicesTree!!)
                        }
                    } else {
                        activity.runOnUiThread {
                            activity.showErrorFragment(response?.error_code ?: -1,email)
                            devicesFragment?.cleanList()
                        }
                    }
                } else {
                    activity.runOnUiThread {
                        activity.showErrorFragment(-1,email)
                        devicesFragment?.cleanList()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.toString())
                activity.runOnUiThread {
                    activity.showErrorFragment(-1,email)
                    devicesFragment?.cleanList()
                }
            }finally {
                // Runs on every path, so the refresh indicator is always cleared.
                activity.runOnUiThread {
                    devicesFragment?.stopRefresh()
                }
            }
        }
    }

    /**
     * Unlike updateCloudDir, this loads the account's root folder and builds a new DevicesFragment
     * instead of refreshing the current one.
     */
    fun initCloudDir(account: AccountSettingsItem,email: String, intent:Intent? = null){
        val activity = this
        doAsync {
            try {
                val cloudAPI = CloudApiManager.getInstance(activity)
                val getDeviceListDirContentResponse =
                    cloudAPI.zenleroAPI.getUserDeviceListDirContent(
                        GetDeviceListDirContentRequest(account.rootID)
                    ).execute()
                if (getDeviceListDirContentResponse.isSuccessful) {
                    val response = getDeviceListDirContentResponse.body()
                    if (response!=null && response.error_code == 0) {
                        devicesTree = buildLocalTree(response)
                        if (AppSettings.getInstance(activity).tuyaEnabled) {
                            val tuya = TuyaManager(activity)
                            tuya.setOnFinished(InitCloudDirTuyaListener(activity, intent))
                            tuya.mergeTreeWithTuya(devicesTree!!, response.cameras_group_id, true)
                        }else {
                            activity.runOnUiThread {
                                // The loading animation is stopped before the new fragment
                                // replaces it.
                                stopLoadingAnimation()
                                devicesFragment = DevicesFragment()
                                devicesFragment?.initDevices(activity,devicesTree!!)
                                setDevicesFragment()
                                if (intent != null) {
                                    // The caller's intent gets the folder now shown, then starts
                                    // with request code 1.
                                    intent.putExtra("current_folder_name",
                                        devicesFragment?.currentItem as Serializable?
                                    )
                                    startActivityForResult(intent, 1)
                                }
                            }
                        }
                    } else {
                        showErrorFragment(response?.error_code ?: -1,email)
                    }
                } else {
                    activity.runOnUiThread {
                        activity.showErrorFragment(-1,email)
                        devicesFragment?.cleanList()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.toString())
                activity.runOnUiThread {
                    activity.showErrorFragment(-1,email)
                    devicesFragment?.cleanList()
                }
            }finally {
                activity.runOnUiThread {
                    devicesFragment?.stopRefresh()
                }
            }
        }
    }

    /**
     * Posted to the UI thread so background work such as loginAccount can call it.
     */
    fun startLoadingAnimation(){
        this.runOnUiThread {
                this.showLoadingAnimation()
        }
    }
}
