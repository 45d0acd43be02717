/*
 * Lets the user pick one of the stored cloud accounts, signs in with it and hands the signed-in
 * login back to the caller. The list is built from the AppSettings accounts. Tapping an item calls
 * loginAccount, which runs the login request on a doAsync background thread and posts every UI
 * change back through runOnUiThread. On success the account fields and signedAccount are saved and
 * result code 24 is set; a not-activated reply opens AccountNotActivatedActivity instead. With no
 * stored accounts LoginActivity opens at once, and onActivityResult reacts to the result codes
 * that screen and the activation screen send back.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.AccountPickerAdapter
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import org.jetbrains.anko.doAsync

class ChooseAccountActivity2 : SwipeRightActivity() {
    private val TAG = ChooseAccountActivity2::class.qualifiedName
    private lateinit var accountAdapter: AccountPickerAdapter

    /**
     * Passes the tapped item's name, which holds the account login, to loginAccount.
     */
    private var mOnAccountClickedListener = object : AccountPickerAdapter.OnAccountPickerAdapterItemListener {
        override fun onMenuClicked(accountPickerAdapterItem: AccountPickerAdapter.AccountPickerAdapterItem) {
            loginAccount(accountPickerAdapterItem.name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_account2)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The top block is shown every time and filled with the cloud-only warning and the prompt
        // to pick an account.
        findViewById<View>(R.id.top_block).visibility = View.VISIBLE
        val error_title = findViewById<View>(R.id.top_block).findViewById<TextView>(R.id.error_title)
        val error_text = findViewById<View>(R.id.top_block).findViewById<TextView>(com.zenlero.pro.R.id.error_text)
        val action_text = findViewById<View>(R.id.top_block).findViewById<TextView>(R.id.action_text)
        error_title.setText(R.string.devices_firmware_warnings_attention)
        error_text.setText(R.string.wizards_wirelessconnect_ip_intercom_notes_cloud_only_usage_warning)
        action_text.setText(R.string.wizards_wirelessconnect_ip_intercom_notes_select_cloud_account)

        val appSettings = AppSettings.getInstance(this)

        val accountList = findViewById<RecyclerView>(R.id.account_list)
        accountList.setHasFixedSize(false)
        accountList.layoutManager = LinearLayoutManager(this)

        // Each adapter item carries only the login; loginAccount looks the password and other
        // fields up again by that login.
        val accountListItems = appSettings.accounts.map {
            AccountPickerAdapter.AccountPickerAdapterItem(it.login)
        }.toMutableList()

        accountAdapter = AccountPickerAdapter(this, accountListItems)
        accountAdapter.setOnAccountPickerAdapterItemListener(mOnAccountClickedListener)
        accountList.adapter = accountAdapter
        // No stored accounts yet: open the login screen right away
        if (appSettings.accounts.isEmpty()) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("title_intent_name", title)
            intent.putExtra("show_info_block_intent_name", true)
            // onActivityResult never checks request code 1; only the result code decides what
            // happens next.
            startActivityForResult(intent, 1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            closeActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back and the up arrow both just finish without calling setResult, so the caller receives the
     * default canceled result.
     */
    override fun onBackPressed() {
        closeActivity()
    }


    fun closeActivity() {
        this.finish()
    }

    /**
     * Hides the keyboard, then fades the loading overlay in over five seconds; the empty click
     * listener makes the overlay swallow taps so the list underneath can't start a second login.
     */
    fun startLoadingAnimation() {
        hideKeyboard(this)
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener{ /* do nothing */ }
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1.0f)
            .setDuration(5000)
            .setListener(null)
        val loadingImageView = findViewById<ImageView>(R.id.loading_image)
        // The call passes an ImageView, so it resolves to the imported utility function and not to
        // this method.
        startLoadingAnimation(loadingImageView)
    }

    fun stopLoadingAnimation() {
        // The overlay is hidden at once, with no fade-out.
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
        val loadingImageView = findViewById<ImageView>(R.id.loading_image)
        stopLoadingAnimation(loadingImageView)
    }

    override fun onSwipedRight() {
        this.finish()
    }

    /**
     * The login is looked up again in AppSettings on the background thread; if it is no longer
     * stored, the overlay is stopped and error -1 is shown.
     */
    fun loginAccount(email: String) {
        startLoadingAnimation()
        doAsync {
            val appSettings = AppSettings.getInstance(this@ChooseAccountActivity2)
            val existAccount = appSettings.accounts.find { it.login == email }
            if (existAccount == null) {
                runOnUiThread {
                    stopLoadingAnimation()
                    showCloudError(this@ChooseAccountActivity2, -1)
                }
                return@doAsync
            }
            // currentAccount is set before the request so the activation screen and the result
            // code 25 retry in onActivityResult can read it.
            appSettings.currentAccount = existAccount.login
            try {
                val apiManager = CloudApiManager.getInstance(this@ChooseAccountActivity2)
                // signedAccount is cleared and saved, and the cookies are dropped, before the
                // request, so a failed attempt leaves no account marked as signed in.
                appSettings.signedAccount = ""
                appSettings.save()
                apiManager.clearCookies()
                val call = apiManager.zenleroAPI.login(SecurityLoginRequest(existAccount.login, existAccount.password, client_key = appSettings.cloudApiKey))
                // execute() blocks until the reply arrives, which is why the whole exchange runs
                // inside doAsync.
                val resp = call.execute()
                runOnUiThread {
                    if (resp.body()?.error_code == CloudError.SUCCESS.errorCode) {
                        existAccount.rootID = resp.body()!!.root_group_id
                        existAccount.error = false
                        existAccount.role = resp.body()!!.user_role
                        appSettings.signedAccount = existAccount.login
                        // Clears the error flag on every stored entry with this login, not only on
                        // existAccount.
                        for (acc in appSettings.accounts) {
                            if (acc.login == existAccount.login)
                                acc.error = false
                        }
                        appSettings.save()
                        val intent = Intent()
                        intent.putExtra("user_email_intent_name", appSettings.signedAccount)
                        setResult(24, intent)
                        finish()
                    } else {
                        // Any other non-success code, or a missing body, falls through to
                        // showCloudError, with -1 when there is no body.
                        if (resp.body()?.error_code == CloudError.OLD_USER_202_NOT_ACTIVATED.errorCode) {
                            val intent = Intent(this@ChooseAccountActivity2, AccountNotActivatedActivity::class.java)
                            intent.putExtra("user_email_intent_name", appSettings.currentAccount)
                            intent.putExtra("title_intent_name", title)
                            startActivityForResult(intent, 1)
                        } else
                            showCloudError(this@ChooseAccountActivity2, resp.body()?.error_code ?: -1)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while building or executing the request shows error -1.
                runOnUiThread {
                    showCloudError(this@ChooseAccountActivity2, -1)
                }
            } finally {
                // Posted after each attempt that gets past the lookup, so the overlay is hidden on
                // success, on an error reply and on an exception.
                runOnUiThread {
                    stopLoadingAnimation()
                }
            }
        }
    }

    /**
     * Result code 9 refreshes the list and returns signedAccount with code 24. Code 25 retries
     * loginAccount with currentAccount. Code 26 refreshes the list and opens the activation
     * screen. Any other code does nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val appSettings = AppSettings.getInstance(this)

        when (resultCode) {
            9 -> {
                val accountListItems = appSettings.accounts.map {
                    AccountPickerAdapter.AccountPickerAdapterItem(it.login)
                }.toMutableList()

                // The list is rebuilt from AppSettings so accounts added by the login screen
                // appear.
                accountAdapter.setList(ArrayList(accountListItems))

                val intent = Intent()
                intent.putExtra("user_email_intent_name", appSettings.signedAccount)
                setResult(24, intent)
                finish()
            }
            25 -> {
                loginAccount(appSettings.currentAccount)
            }
            26 -> {
                val accountListItems = appSettings.accounts.map {
                    AccountPickerAdapter.AccountPickerAdapterItem(it.login)
                }.toMutableList()

                accountAdapter.setList(ArrayList(accountListItems))

                val intent = Intent(this@ChooseAccountActivity2, AccountNotActivatedActivity::class.java)
                intent.putExtra("user_email_intent_name", appSettings.currentAccount)
                intent.putExtra("title_intent_name", title)
                startActivityForResult(intent, 1)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
