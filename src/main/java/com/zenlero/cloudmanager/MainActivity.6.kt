package com.zenlero.cloudmanager

import android.content.Intent
import android.text.format.DateUtils
import android.view.Gravity
import android.view.KeyEvent
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.isTVDevice
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.doAsync

class MainActivity : SwipeRightActivity() {

    private var sandwichMode = true
    private lateinit var navigationMenuList: MutableList<NaviganitonMenuAdapter.NavigationMenuItem>
    private var notificationTuyaDeviceID: String? = null

    private var mOnNavigationMenuClickedListener =
        NavigationMenuClickedListener(this)

    var devicesFragment: DevicesFragment? = null
    private var settingsFragment: SettingsFragment? = null

    var mDeviceListAdapterListener: DeviceListAdapterListener =
        mLocalListAdapterListener

    private fun setSettingsFragment() {
        // Callers may be on background threads, and fragment transactions and view changes must
        // run on the main thread.
        runOnUiThread {
            settingsFragment?.run {
                sandwichMode = true
                supportFragmentManager?.beginTransaction()?.apply {
                    setCustomAnimations(
                        animationStartToEnd,
                        animationStartToEndExit
                    )
                    replace(com.zenlero.pro.R.id.content_block, this@run)
                    // Allows the commit even after the state has been saved; the transaction can
                    // then be lost on restore, but it does not throw.
                    commitAllowingStateLoss()
                }
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
                findViewById<FloatingActionButton>(R.id.fab).hide()
                supportActionBar?.setTitle(R.string.common_menu_settings)
            }
        }
    }

    fun addAccountFragment() {
        runOnUiThread {
            stopLoadingAnimation()
            findViewById<FloatingActionButton>(R.id.fab).hide()
            val f = LoginFragment()
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title = AppSettings.getInstance(this).cloudName
        }
    }

    fun addAccount() {
        runOnUiThread {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
            // Uses the same request code 1 as editAccount, so the result cannot tell add from edit
            // by code alone.
            startActivityForResult(Intent(this, LoginActivity::class.java), 1)
        }
    }

    fun editAccount(email: String) {
        runOnUiThread {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
            val intent = Intent(this, LoginActivity::class.java).apply {
                putExtra("user_email_intent_name", email)
            }
            startActivityForResult(intent, 1)
        }
    }


    fun manageAccount() {
        runOnUiThread {
            stopLoadingAnimation()
            findViewById<FloatingActionButton>(R.id.fab).show()
            // The listener is replaced every time this screen is shown; the other screens hide the
            // button.
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                addAccount()
            }
            val f = AccountManageFragment()
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title =
                getString(R.string.common_menu_my_accounts)
        }
    }

    override fun onSwipedRight() {
        if (settingsFragment?.isVisible == true) {
            // back() returning true means settings is already at its top level, so the swipe opens
            // the drawer instead.
            if (settingsFragment?.back() == true) {
                openDrawer()
            }
        } else if (devicesFragment?.isVisible == true) {
            // At the root folder the swipe opens the drawer, deeper it goes one folder up
            if (devicesFragment?.isRoot() == true) {
                openDrawer()
            } else {
                backFolder()
            }
        } else {
            openDrawer()
        }
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        // On TV, focus is moved into the drawer so the D-pad can navigate its items.
        if (this.isTVDevice()) {
            findViewById<NavigationView>(R.id.navigationView).requestFocus()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // DPAD_RIGHT closes the drawer but is still passed on to the default handling.
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        }
        return super.onKeyDown(keyCode, event)
    }

    fun initNavigationMenu() {
        // The list and adapter are rebuilt from scratch on every call, so entries reflect the
        // current settings.
        navigationMenuList = arrayListOf()
        AppSettings.getInstance(this).let { it ->
            if (it.cloudEnabled) {
                // With no accounts there is a single cloud entry (id 6). Otherwise a "my accounts"
                // header (id 5) is followed by one entry per account.
                if (it.accounts.isEmpty()) {
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            it.cloudName,
                            R.drawable.clouddevices, 6
                        )
                    )
                } else {
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            getString(R.string.common_menu_my_accounts),
                            R.drawable.clouddevicesedit, 5, accountView = true,
                            editableIcon = !it.accounts.isEmpty()
                        )
                    )
                }
                // All account entries share id 10000; the one whose login equals currentAccount is
                // marked active.
                it.accounts.forEach { account ->
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            account.login,
                            R.drawable.clouddevices,
                            10000,
                            active = it.currentAccount == account.login,
                            accountView = true,
                            error = account.error
                        )
                    )
                }
            }
            if (it.localDeviceEnabled) {
                // Active while no account is current; setLocalDevices clears currentAccount to
                // reach this state.
                navigationMenuList.add(
                    NaviganitonMenuAdapter.NavigationMenuItem(
                        getString(R.string.common_menu_my_devices),
                        R.drawable.localdevices, 0, active = it.currentAccount == ""
                    )
                )
            }
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_settings),
                    R.drawable.settings,
                    1
                )
            )
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_news),
                    R.drawable.news, 2, newsAvailable = it.newsEnabled
                )
            )
            // The contacts entry gets its badge only when contacts HTML has been stored.
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_contacts),
                    R.drawable.contacts, 3, newsAvailable = it.currentContactsHTML.isNotEmpty()
                )
            )
            naviganitonMenuAdapter =
                NaviganitonMenuAdapter(
                    this,
                    navigationMenuList
                )
            naviganitonMenuAdapter.apply {
                setOnMenuClickedListener(mOnNavigationMenuClickedListener)
            }
            findViewById<RecyclerView>(R.id.navigation_list)?.apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(this@MainActivity)
                adapter = naviganitonMenuAdapter
            }
        }
    }

    fun showErrorFragment(error: Int, email: String, intent: Intent? = null) {
        runOnUiThread {
            stopLoadingAnimation()
            // The error flag is set both in the live menu adapter and in the saved accounts.
            // initNavigationMenu rebuilds entries from account.error, so the mark survives a menu
            // rebuild.
            naviganitonMenuAdapter.setError(email, true)
            AppSettings.getInstance(this).let {
                it.accounts.forEach { acc ->
                    if (acc.login == email) acc.error = true
                }
                it.save()
            }
            // 205 is a wrong login or password, 202 an account that is not activated yet
            val f: Fragment = when (error) {
                205 -> {
                    CloudErrorFragment().apply {
                        errorImageID = R.drawable.errorlogpass
                        errorText =
                            this@MainActivity.getString(getCloudError(error))
                        this.email = email
                        login = true
                        this.intent = intent
                    }
                }
                202 -> {
                    AccountNotActivatedFragment().apply {
                        this.email = email
                        this.intent = intent
                    }
                }
                else -> {
                    CloudErrorFragment().apply {
                        errorImageID = R.drawable.errorconnection
                        errorText =
                            this@MainActivity.getString(getCloudError(error))
                        this.email = email
                        this.intent = intent
                    }
                }
            }
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title = email
        }
    }

    fun setLocalDevices() {
        // Switching to local devices resets the listener and clears both the current and the
        // signed account before the list is reloaded.
        mDeviceListAdapterListener =
            mLocalListAdapterListener
        AppSettings.getInstance(this).let {
            it.currentAccount = ""
            it.signedAccount = ""
            it.save()
        }
        initDevices()
    }

    fun procceedLoginResponse(
        loginResponse: SecurityLoginResponse?,
        account: AccountSettingsItem,
        rootFolder: Long? = null,
        intent: Intent? = null
    ) {
        AppSettings.getInstance(this).let {
            // Only error_code 0 counts as success; a null response goes to the error path.
            if (loginResponse?.error_code == 0) {
                account.let { acc ->
                    acc.rootID = loginResponse.root_group_id
                    acc.error = false
                    acc.role = loginResponse.user_role
                    it.signedAccount = acc.login
                    // Persist rootID, role and signedAccount before any UI work is posted, so the
                    // screens built next read the updated settings.
                    it.save()
                    runOnUiThread {
                        if (devicesFragment?.isVisible == true) {
                            setMyCloudsContents()
                        } else {
                            setLocalDevices()
                        }

                        // Zero means no service communication has been recorded, so only the login
                        // is shown. Otherwise the time is given relatively down to the minute, and
                        // as a date once it is older than a week.
                        if (it.lastServiceCommunication != 0L) {
                            supportActionBar?.title =
                                "${account.login} (${
                                    DateUtils.getRelativeDateTimeString(
                                        this,
                                        it.lastServiceCommunication,
                                        java.lang.Long.valueOf(DateUtils.MINUTE_IN_MILLIS),
                                        DateUtils.WEEK_IN_MILLIS,
                                        DateUtils.FORMAT_NUMERIC_DATE
                                    )
                                })"
                        } else {
                            supportActionBar?.title = account.login
                        }
                    }
                    // Opened from a notification: look up the folder that holds the device
                    if (notificationTuyaDeviceID != null) {
                        // notificationTuyaDeviceID is a mutable property, so the null check above
                        // does not smart-cast it; the empty fallback is only there to satisfy the
                        // type.
                        TuyaManager(this).findFolderByDevice(
                            notificationTuyaDeviceID ?: ""
                        ) { folderAndAccount ->
                            doAsync(
                                task = TaskLoginResponse(folderAndAccount, this, acc, intent)
                            )
                        }
                    } else {
                        // A given rootFolder opens that folder directly; otherwise the account's
                        // own root is loaded.
                        if (rootFolder != null) {
                            chooseFolderCloud(rootFolder, false)
                        } else {
                            initCloudDir(acc, acc.login, intent)
                        }
                    }
                }
            } else {
                // A null response or a missing error code becomes -1, which falls into the generic
                // connection-error branch of showErrorFragment.
                showErrorFragment(loginResponse?.error_code ?: -1, account.login, intent)
            }
        }
    }

}
