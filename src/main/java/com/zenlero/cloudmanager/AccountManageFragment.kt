/*
 * Lists the stored cloud accounts and lets the user open balance payment or account details for
 * one, or remove one. When the view is created, initView builds the list from AppSettings with
 * zero balances. Then updateList runs on a background thread: it signs in to each account in turn
 * and, for individual non-demo accounts, posts the fetched balance to the adapter on the UI
 * thread. Row clicks go through login, which signs in to that one account before starting the
 * chosen activity, and the result codes of that activity rebuild the list.
 * AppSettings.signedAccount is cleared before each sign-in pass and set only on success.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.EmptyRequest
import com.zenlero.cloudapi.json.GetCustomerBalanceResponse
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.AccountAdapter
import com.zenlero.cloudmanager.adapters.AccountAdapter.AccountAdapterItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.FirebaseManager
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.setDialogWidth
import org.jetbrains.anko.doAsync

class AccountManageFragment : Fragment() {

    /**
     * Holds the open confirmation dialog so onDestroy can dismiss it; the dialog's dismiss
     * listener sets it back to null.
     */
    private var currentDialog: Dialog? = null
    /**
     * Assigned in initView, which onViewCreated runs before updateList, so balance updates posted
     * by updateList find it initialised.
     */
    private lateinit var accountAdapter: AccountAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.account_manage_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        // Runs off the main thread because updateList makes blocking execute() network calls.
        doAsync {
            updateList()
        }
    }

    override fun onDestroy() {
        // Dismisses any confirmation dialog still showing so it does not outlive the fragment.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    /**
     * Signs in to every stored account one after another and fetches balances where allowed; it
     * must run off the main thread because every call uses execute(). It returns at once when the
     * fragment is not attached to a MainActivity.
     */
    fun updateList() {
        val activity = activity as MainActivity? ?: return

        activity.startLoadingAnimation()

        val settings = AppSettings.getInstance(activity)
        // Cleared before the loop so that no account stays marked as signed in when every login
        // fails.
        settings.signedAccount = ""
        settings.save()

        for (account in settings.accounts) {
            try {
                val cloudApiManager = CloudApiManager.getInstance(activity)
                // Cookies are cleared per account so each login starts without the previous
                // account's session cookies.
                cloudApiManager.clearCookies()
                val api = cloudApiManager.zenleroAPI
                api.login(
                    request = SecurityLoginRequest(
                        email = account.login,
                        password = account.password,
                        client_key = settings.cloudApiKey
                    )
                )
                    .execute()
                    .takeIf { it.isSuccessful }
                    ?.body()
                    ?.takeIf { loginResponse -> loginResponse.error_code == 0 }
                    ?.let { loginResponse: SecurityLoginResponse ->
                        settings.signedAccount = account.login
                        // The signed account and role are set and saved before the account-type
                        // checks below.
                        account.role = loginResponse.user_role
                        settings.save()

                        if (settings.isIndividualUserAccount() && !settings.isDemoAccount()) {
                            // Reached only when the login has a successful HTTP status and
                            // error_code 0. A failure at any step of either chain yields null, and
                            // that row keeps the 0 balance set in initView.
                            api.getCustomerBalance(EmptyRequest())
                                .execute()
                                .takeIf { it.isSuccessful }
                                ?.body()
                                ?.takeIf { customerBalanceResponse -> customerBalanceResponse.error_code == 0 }
                                ?.let { customerBalanceResponse: GetCustomerBalanceResponse ->
                                    activity.runOnUiThread {
                                        // Adapter changes are posted to the UI thread, and the row
                                        // is found by its login name.
                                        accountAdapter.updateItemByName(
                                            account.login,
                                            customerBalanceResponse.data.total_amount
                                        )
                                    }
                                }
                        }
                    }
            } catch (e: Exception) {
                // A failure for one account is only logged, and the loop goes on to the next
                // account.
                Log.e(TAG, e.toString())
            }
        }

        // Runs after the loop whether the logins succeeded or failed.
        activity.stopLoadingAnimation()
    }

    /**
     * Selects which activity login opens after a successful sign-in.
     */
    enum class LoginTask {
        BALANCE, DETAILS
    }

    /**
     * Signs in to the account behind the clicked row and then opens PayBalanceActivity or
     * AccountDetailsActivity with request code 1. The account lookup runs on the calling thread,
     * the network call inside doAsync, and the response handling on the UI thread.
     */
    fun login(
        accountAdapterItem: AccountAdapterItem,
        loginTask: LoginTask
    ) {
        val activity = activity as MainActivity? ?: return

        activity.startLoadingAnimation()

        val settings = AppSettings.getInstance(activity)
        settings.signedAccount = ""
        settings.save()
        // Matches the stored login against the row name; if no account matches, it stops the
        // animation, shows error -1 and returns.
        val account = settings.accounts.firstOrNull { it.login == accountAdapterItem.name } ?: run {
            activity.stopLoadingAnimation()
            showCloudError(activity, -1)
            return
        }
        doAsync {
            try {
                val cloudApiManager = CloudApiManager.getInstance(activity)
                cloudApiManager.clearCookies()
                val api = cloudApiManager.zenleroAPI

                val response = api.login(
                    request = SecurityLoginRequest(
                        email = account.login,
                        password = account.password,
                        client_key = settings.cloudApiKey
                    )
                ).execute()
                // An HTTP-level failure shows -1. A body with a nonzero error_code shows that
                // code, and a missing body shows 0.
                if (response.isSuccessful) {
                    activity.runOnUiThread {
                        val body = response.body()
                        body?.takeIf { loginResponse -> loginResponse.error_code == 0 }
                            ?.let { loginResponse: SecurityLoginResponse ->
                                settings.signedAccount = account.login
                                // Unlike updateList, this also makes the account the current one.
                                settings.currentAccount = account.login
                                account.role = loginResponse.user_role
                                settings.save()

                                try {
                                    when (loginTask) {
                                        LoginTask.BALANCE -> startActivityForResult(
                                            Intent(
                                                activity,
                                                PayBalanceActivity::class.java
                                            ), 1
                                        )

                                        LoginTask.DETAILS -> startActivityForResult(
                                            Intent(
                                                activity,
                                                AccountDetailsActivity::class.java
                                            ), 1
                                        )
                                    }
                                } catch (e: java.lang.Exception) {
                                    Log.e(TAG, e.toString())
                                }
                            } ?: run {
                            // Reached when the body is null or error_code is nonzero; for example,
                            // error_code 5 passes 5, and a null body passes 0.
                            showCloudError(activity, body?.error_code ?: 0)
                        }
                    }
                } else {
                    showCloudError(activity, -1)
                }
            } catch (e: java.lang.Exception) {
                // Any exception from the request, such as a lost connection, is reported as -1.
                showCloudError(activity, -1)
            }
            // Runs once the request has finished and the response handling has been posted; that
            // UI block may still be pending at this point.
            activity.stopLoadingAnimation()
        }
    }

    /**
     * Menu clicks open details, balance clicks open payment, and remove clicks delete the account,
     * with a confirmation when needed.
     */
    private val mOnAccountClickedListener = object : AccountAdapter.OnAccountClickedListener {
        override fun onMenuClicked(accountAdapterItem: AccountAdapterItem) {
            login(accountAdapterItem, LoginTask.DETAILS)
        }

        override fun onBalanceClicked(accountAdapterItem: AccountAdapterItem) {
            login(accountAdapterItem, LoginTask.BALANCE)
        }

        override fun onRemoveClicked(accountAdapterItem: AccountAdapterItem) {
            activity?.let { activity ->
                val settings = AppSettings.getInstance(activity)
                // When this is the only account and a PIN code is set, a dialog asks first;
                // confirming it clears the PIN and biometrics before removal. Otherwise the
                // account is removed at once.
                if (settings.accounts.size == 1 && settings.pinCode.isNotEmpty()) {
                    askUserDeleteLastAccount(accountAdapterItem)
                } else {
                    removeAccount(accountAdapterItem)
                }
            }
        }
    }

    /**
     * Creates a new adapter from the stored accounts on every call, so balances already shown are
     * reset to 0 until updateList fills them in again.
     */
    fun initView() {
        val activity = activity as MainActivity? ?: return

        val recycler: RecyclerView = requireView().findViewById(R.id.account_list)
        recycler.setHasFixedSize(false)
        recycler.layoutManager = LinearLayoutManager(activity)

        accountAdapter = AccountAdapter(
            activity,
            AppSettings.getInstance(activity).accounts.map {
                // Each row starts with a balance of 0L and two false flags; updateList later
                // replaces the balance.
                AccountAdapterItem(
                    it.login,
                    0L,
                    false,
                    false
                )
            }.toMutableList()
        ).apply {
            setOnAccountClickedListener(mOnAccountClickedListener)
        }
        requireView().findViewById<RecyclerView>(R.id.account_list).adapter = accountAdapter
    }

    /**
     * Removes every stored account with this login, its Firebase entry, the Tuya FCM registration
     * and the list row, then rebuilds the navigation menu.
     */
    fun removeAccount(accountAdapterItem: AccountAdapterItem) {
        val activity = activity as MainActivity
        activity.let { activity ->
            val settings = AppSettings.getInstance(activity)
            val accountName: String = accountAdapterItem.name

            settings.accounts.removeAll { account -> account.login == accountName }
            FirebaseManager.getInstance(activity).removeAccount(accountName)

            TuyaManager(activity).unregisterFCM()
            // Resets the current account when it is the one being removed, so settings do not
            // point at a deleted login.
            if (settings.currentAccount == accountName) settings.currentAccount = ""
            settings.save()
            accountAdapter.removeItem(accountAdapterItem)
            activity.initNavigationMenu()
            activity.naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_my_accounts))
            // With no accounts left, the menu selects the cloud entry and the add-account screen
            // is shown.
            if (settings.accounts.isEmpty()) {
                activity.naviganitonMenuAdapter.selectChild(settings.cloudName)
                activity.addAccountFragment()
            }
        }
    }

    /**
     * Result codes 18, 19 and 20 rebuild the list and reload balances. Code 21 does the same,
     * rebuilds the navigation menu and switches to adding an account when none remain. Any other
     * code changes nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            18, 19, 20 -> {
                initView()
                doAsync {
                    updateList()
                }
            }

            21 -> {
                initView()

                doAsync {
                    updateList()
                }

                val activity = activity as MainActivity
                val settings = AppSettings.getInstance(activity)
                activity.initNavigationMenu()
                activity.naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_my_accounts))
                if (settings.accounts.isEmpty()) {
                    activity.naviganitonMenuAdapter.selectChild(settings.cloudName)
                    activity.addAccountFragment()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Shows a confirmation before the last account is removed while a PIN code is set.
     */
    fun askUserDeleteLastAccount(accountAdapterItem: AccountAdapterItem) {
        val activity = activity ?: return
        Dialog(activity)
            .apply {
                val inflater = this@AccountManageFragment.layoutInflater
                val layout = inflater.inflate(R.layout.require_last_account_dialog, null)
                layout.findViewById<TextView>(R.id.message).apply {
                    setText(R.string.app_settings_security_use_pin_code_warning2)
                }
                // Confirming clears the PIN code and the biometric flag, then removes the account.
                layout.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                    .setOnClickListener {
                        dismiss()
                        AppSettings.getInstance(activity).apply {
                            this.pinCode = ""
                            this.isBiometricEnabled = false
                            this@AccountManageFragment.removeAccount(accountAdapterItem)
                        }

                    }
                layout.findViewById<View>(R.id.negative_btn)
                    .setOnClickListener {
                        dismiss()
                    }
                setContentView(layout)

                // Clears the reference on every dismissal, so onDestroy never dismisses a dialog
                // that is already closed.
                setOnDismissListener {
                    currentDialog = null
                }
                setDialogWidth(activity, this)
                show()
                // Stored after show so onDestroy can dismiss it if the fragment goes away first.
                currentDialog = this
            }


    }

    /**
     * Tag used for this class's error logs.
     */
    val TAG = AccountManageFragment::class.qualifiedName
}
