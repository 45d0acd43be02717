/*
 * Shows a sign-in screen that takes a login and password, checks them locally and sends them to
 * the cloud API on a background thread. Intent extras can prefill the email, replace the title or
 * show a warning block. When the warning block is absent, a demo button appears if demo
 * credentials are set. A success, or a not-activated reply, is stored through proccessAccount in
 * the shared AppSettings instance, and the activity then finishes with a result code for its
 * caller. Field errors appear on the input layouts, and UI updates from singin are posted back
 * with runOnUiThread.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.FirebaseManager
import org.jetbrains.anko.doAsync

class LoginActivity : SwipeRightActivity() {
    private val TAG = LoginActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener { finish() }


        val settings = AppSettings.getInstance(this)

        // The cloud name is the default title, and the title_intent_name extra overrides it when
        // present.
        title = settings.cloudName

        // Each extra is checked on its own. The demo button sits only in the else branch, so an
        // intent that asks for the info block never offers demo sign-in.
        if (getIntent() != null) {
            if (getIntent().hasExtra("title_intent_name")) {
                title = getIntent().getStringExtra("title_intent_name")
            }
            if (getIntent().hasExtra("user_email_intent_name")) {
                findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).setText(getIntent().getStringExtra("user_email_intent_name"))
            }
            if (getIntent().hasExtra("show_info_block_intent_name")) {
                findViewById<View>(R.id.top_block).visibility = View.VISIBLE

                var topBlock = findViewById<View>(R.id.top_block)


                val error_title = topBlock.findViewById<TextView>(R.id.error_title)
                val error_text = topBlock.findViewById<TextView>(com.zenlero.pro.R.id.error_text)
                val action_text = topBlock.findViewById<TextView>(R.id.action_text)

                error_title.setText(R.string.devices_firmware_warnings_attention)


                error_text.setText(R.string.wizards_wirelessconnect_ip_intercom_notes_cloud_only_usage_warning)
                action_text.setText(R.string.wizards_wirelessconnect_ip_intercom_notes_login_cloud_account)
            } else {
                // Demo sign-in calls singin directly, so it skips the empty and length checks done
                // by the sign-in button.
                if (settings.demoLogin.isNotEmpty()) {
                    findViewById<TextView>(R.id.view_demo_btn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.view_demo_btn).setOnClickListener {
                        singin(settings.demoLogin, settings.demoPassword)
                    }
                }
            }
        }

        findViewById<Button>(R.id.registration_button).visibility = if (!AppSettings.getInstance(this).cloudRegistrationEnabled) View.GONE else View.VISIBLE

        var autoComplete = findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)
        // The suggestions come from settings.savedAccounts, the same list proccessAccount appends
        // to after a sign-in.
        var adapter = ArrayAdapter<String>(this, R.layout.simple_login_item, settings.savedAccounts)
        autoComplete.setAdapter(adapter)

        // A tap on the end drawable opens the list of saved accounts
        autoComplete.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val emailText = findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. A tap counts
                    // when its raw X is within that drawable's width of the view's right edge. For
                    // example, with a right edge of 1000 and a drawable width of 60, any rawX of
                    // 940 or more opens the list.
                    if (event.getRawX() >= (emailText.getRight() - (emailText.getCompoundDrawables()[2].getBounds().width()))) {
                        emailText.showDropDown()
                    }
                }
                // Returning false leaves the event unconsumed, so normal text-field touch handling
                // still runs.
                return false
            }
        })

        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            val intent = Intent(this, RestorePasswordActivity::class.java)
            // The typed email is passed along so the next screen can prefill it.
            intent.putExtra("user_email_intent_name", findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString())
            startActivity(intent)

        }
        findViewById<Button>(R.id.signin_button).setOnClickListener {
            var login = findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString()
            var password = findViewById<AppCompatEditText>(R.id.password_text).text.toString()

            // Old errors are cleared first, so a field that is now valid loses its message.
            findViewById<TextInputLayout>(R.id.email_block).error = null
            findViewById<TextInputLayout>(R.id.password_block).error = null

            var hasError = false;
            // Both empty checks run before the early return, so both fields can show an error at
            // once.
            if (login.isEmpty()) {
                findViewById<TextInputLayout>(R.id.email_block).error = getString(R.string.devices_add_device_errors_empty_field)

                hasError = true
            }
            if (password.isEmpty()) {
                findViewById<TextInputLayout>(R.id.password_block).error = getString(R.string.devices_add_device_errors_empty_field)
                hasError = true
            }

            if (hasError) {
                return@setOnClickListener
            }

            // The length check runs only when both fields are filled. A 7-character password such
            // as abc1234 gets the too-short error, while 8 characters pass.
            if (password.length < 8) {
                findViewById<TextInputLayout>(R.id.password_block).error = getString(R.string.user_credentials_errors_password_too_short)
                hasError = true
            }


            if (hasError) {
                return@setOnClickListener
            }


            singin(login, password)

        }
        findViewById<Button>(R.id.registration_button).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            intent.putExtra("user_email_intent_name", findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString())
            // Request code 1 is used here; onActivityResult reacts only to the result code, not
            // the request code.
            startActivityForResult(intent, 1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen, like the close button and a right swipe.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * Merges one account into AppSettings by login. An existing entry gets its password, root id,
     * error and role replaced. An unknown login is appended and passed to
     * FirebaseManager.addAccountIfNotExist. Either way the login becomes the current account and
     * is added to savedAccounts. Finally save runs once, after all of these changes.
     */
    fun proccessAccount(accountSettings: AccountSettingsItem) {
        val settings = AppSettings.getInstance(this)
        var account = settings.accounts.firstOrNull { it.login == accountSettings.login }
        if (account != null) {
            account.password = accountSettings.password
            account.rootID = accountSettings.rootID
            account.error = accountSettings.error
            account.role = accountSettings.role
        } else {
            settings.accounts.add(accountSettings)
            var firebase_manager = FirebaseManager.getInstance(this)
            firebase_manager.addAccountIfNotExist(accountSettings.login)
        }
        settings.currentAccount = accountSettings.login

        // The contains check keeps the autocomplete list free of repeats when the same login signs
        // in again.
        if (!settings.savedAccounts.contains(accountSettings.login)) {
            settings.savedAccounts.add(accountSettings.login)
        }
        settings.save()

    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 26 from the launched screen is passed on to this activity's caller, which
        // then closes; other codes leave this screen open.
        if (resultCode == 26) {
            setResult(26)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    fun singin(userEmail: String, userPassword: String) {
        val settings = AppSettings.getInstance(this)


        // The login request uses a blocking execute() call, so it runs inside doAsync instead of
        // on the main thread.
        doAsync {

            try {
                val api = CloudApiManager.getInstance(this@LoginActivity)
                // Cookies are cleared before every attempt, including demo sign-in.
                api.clearCookies()
                val response = api.zenleroAPI.login(
                        SecurityLoginRequest(
                                userEmail,
                                userPassword,
                                false,
                                settings.cloudApiKey
                        )
                ).execute()

                if (response.isSuccessful) {
                    var response_body = response.body()

                    // An error_code of 0 means success. A null body makes this comparison false,
                    // which sends it to the else branch.
                    if (response_body?.error_code == 0) {
                        runOnUiThread {

                            // On success the root group id and user role are read with !!, so both
                            // must be present in the body.
                            proccessAccount(AccountSettingsItem(userEmail,
                                    userPassword,
                                    response_body!!.root_group_id!!,
                                    response_body!!.user_role!!))

                            setResult(9)
                            finish()
                        }


                    } else {
                        // A missing body or missing code becomes -1 before CloudError.getByValue
                        // maps it.
                        val error_code = response_body?.error_code ?: -1
                        runOnUiThread {
                            var error = CloudError.getByValue(error_code)

                            when (error) {
                                // A not-activated account is still stored, using 0 and an empty
                                // role when fields are absent. The activity then finishes with 26,
                                // the same code forwarded from registration in onActivityResult.
                                CloudError.OLD_USER_202_NOT_ACTIVATED -> {
                                    proccessAccount(AccountSettingsItem(userEmail,
                                            userPassword,
                                            response_body?.root_group_id ?: 0,
                                            response_body?.user_role ?: ""))
                                    setResult(26)
                                    finish()
                                }
                                // Unknown and blocked users are errors on the email field, and a
                                // wrong password is an error on the password field. Any other code
                                // goes to the generic showCloudError display.
                                CloudError.OLD_USER_204_NOT_EXIST,
                                CloudError.OLD_USER_210_BLOCKED -> {
                                    findViewById<TextInputLayout>(R.id.email_block).error = getString(getCloudError(error_code))
                                }
                                CloudError.OLD_USER_205_PASSWORD_INCORECT -> {
                                    findViewById<TextInputLayout>(R.id.password_block).error = getString(getCloudError(error_code))
                                }
                                else -> {
                                    runOnUiThread {
                                        showCloudError(this@LoginActivity, response_body?.error_code ?: -1)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A non-successful HTTP response is reported with the generic code -1.
                    runOnUiThread {
                        showCloudError(this@LoginActivity, -1)
                    }

                }
            } catch (e: Exception) {
                // Exceptions thrown by the request, such as connection or conversion failures, are
                // logged under TAG and then reported with code -1.
                Log.e(TAG, e.toString())

                runOnUiThread {
                    showCloudError(this@LoginActivity, -1)
                }
            }
        }
    }

}
