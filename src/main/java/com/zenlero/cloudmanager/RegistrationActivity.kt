/*
 * Registers a new cloud account from an email and password form. onCreate wires the form: the
 * agreement checkbox gates the registration button, the promo toggle shows or hides the promo
 * field, and the password field flags short passwords when it loses focus. Pressing register
 * validates the input on a doAsync background thread, posting every view change back with
 * runOnUiThread, then sends a registration request with the stored client key, the device locale
 * and a promo code. On success the account is stored in AppSettings and the activity finishes with
 * result code 26; cloud error codes are routed to the matching field or to a generic error
 * display.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.RegistrationRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.FirebaseManager
import java.util.Locale
import kotlinx.android.synthetic.main.activity_registration.*
import org.jetbrains.anko.doAsync

class RegistrationActivity : SwipeRightActivity() {
    /**
     * Log tag built from the fully qualified class name; it is used only when the request throws.
     */
    private val TAG = RegistrationActivity::class.qualifiedName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        close_btn.setOnClickListener {
            finish()
        }

        // An email passed by the caller under this extra pre-fills the email field.
        if (intent != null && intent.hasExtra("user_email_intent_name")) {
            email_text.setText(intent.getStringExtra("user_email_intent_name"))
        }

        // Runs before the button's enabled state is first set below, so a hidden, pre-checked
        // agreement leaves registration enabled from the start.
        initAgreement()

        // The button is enabled only while the agreement is checked; this listener is attached
        // after initAgreement, so the initial check state is applied separately when the button is
        // set up.
        agreement.setOnCheckedChangeListener { compoundButton, b ->
            registration_button.isEnabled = agreement.isChecked
        }

        // The whole row is clickable: each click flips the switch and shows the promo block only
        // while it is on; a typed code stays in the field when hidden but is then not sent.
        have_promo.setOnClickListener {
            have_promo_switcher.isChecked = !have_promo_switcher.isChecked
            registration_button.isEnabled = agreement.isChecked
            promo_code_block.visibility = if (have_promo_switcher.isChecked)
                View.VISIBLE
            else
                View.GONE
        }

        // Validates lazily: leaving the field with fewer than 8 characters, e.g. a 7-character
        // password, sets the too-short error, and focusing it again clears any error.
        password_text.setOnFocusChangeListener { view, b ->
            if (!password_text.isFocused) {
                if (password_text.text.toString().length < 8) {
                    password_block.error = getString(R.string.user_credentials_errors_password_too_short)
                }
            }
            else {
                password_block.error = null
            }
        }

        registration_button.isEnabled = agreement.isChecked
        registration_button.setOnClickListener {
            // Validation and the blocking network call run off the main thread; each UI update is
            // posted back with runOnUiThread.
            doAsync {
                var err = false
                val email = email_text.text.toString()
                val password = password_text.text.toString()
                val repeatPassword = password_text_repeat.text.toString()

                // Clears the errors and the promo error icon left by the previous attempt before
                // new ones are set.
                runOnUiThread {
                    promo_code_block.error = null
                    promo_code.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                    email_block.error = null
                    password_block.error = null
                    password_block_repeat.error = null
                }

                // The two empty checks run before returning, so both fields can be flagged in one
                // pass.
                if (email.isEmpty()) {
                    err = true
                    runOnUiThread {
                        email_block.error = getString(R.string.devices_add_device_errors_empty_field)
                    }
                }

                if (password.isEmpty()) {
                    err = true
                    runOnUiThread {
                        password_block.error = getString(R.string.devices_add_device_errors_empty_field)
                    }
                }

                if (err)
                    return@doAsync

                // Reached only with non-empty fields; it applies the same 8-character minimum as
                // the focus check.
                if (password.length < 8) {
                    err = true
                    runOnUiThread {
                        password_block.error = getString(R.string.user_credentials_errors_password_too_short)
                    }
                }

                if (err)
                    return@doAsync

                // A mismatch does not return at once: the duplicate-account check still runs, so
                // both errors can show before the return below.
                if (password != repeatPassword) {
                    err = true
                    runOnUiThread {
                        password_block_repeat.error = getString(R.string.user_credentials_errors_passwords_do_not_match)
                    }
                }

                val settings = AppSettings.getInstance(this@RegistrationActivity)

                // Rejects an email already present among the locally stored accounts; the first
                // match is enough.
                for (account in settings.accounts) {
                    if (account.login == email) {
                        err = true
                        runOnUiThread {
                            email_block.error = getString(R.string.user_credentials_errors_user_already_exist)
                        }
                        break
                    }
                }

                if (err)
                    return@doAsync

                // The typed promo code is used only when the switch is on and the field is
                // non-empty; otherwise the default from settings is sent, e.g. with the switch on
                // and an empty field, settings.cloudPromoCode is still sent.
                val promoCode: String
                if (have_promo_switcher.isChecked) {
                    if (promo_code.text != null && promo_code.text?.length!! > 0) {
                        promoCode = promo_code.text?.toString() ?: ""
                    }
                    else {
                        promoCode = settings.cloudPromoCode
                    }
                }
                else {
                    promoCode = settings.cloudPromoCode
                }

                try {
                    // execute() runs the request synchronously on this background thread, and any
                    // exception it throws lands in the catch below; the language goes out as a tag
                    // such as en-US.
                    val response = CloudApiManager.getInstance(this@RegistrationActivity).zenleroAPI.registration(
                        RegistrationRequest(
                            email = email,
                            password = password,
                            client_key = settings.cloudApiKey,
                            language_code = Locale.getDefault().toLanguageTag(),
                            promo_code = promoCode
                        )
                    ).execute()

                    if (response.isSuccessful) {
                        val result = response.body()
                        // HTTP success alone is not enough: the body must be present and carry
                        // error_code 0.
                        if (result != null && result.error_code == 0) {
                            runOnUiThread {
                                // The new account starts with 0L as its third value; it becomes
                                // the current account, is added to the account list and is
                                // registered with FirebaseManager.
                                val account = AccountSettingsItem(email, password, 0L)
                                settings.currentAccount = email
                                settings.accounts.add(account)

                                FirebaseManager.getInstance(this@RegistrationActivity).addAccountIfNotExist(account.login)

                                // Guarded so the login appears in savedAccounts only once.
                                if (!settings.savedAccounts.contains(account.login))
                                    settings.savedAccounts.add(account.login)

                                // The result code is set before finish() so the caller receives
                                // it, and save() persists the account changes made above.
                                setResult(26)
                                settings.save()
                                finish()
                            }
                        }
                        else {
                            runOnUiThread {
                                // A missing body maps to -1, the same code used for HTTP and
                                // exception failures.
                                val err = result?.error_code ?: -1
                                // Errors tied to a field are shown inline on that field; any other
                                // code goes to showCloudError.
                                when (CloudError.getByValue(err)) {
                                    CloudError.CUSTOMER_5000_USER_ALREADY_EXISTS -> {
                                        email_block.error = getString(getCloudError(err))
                                    }
                                    CloudError.PASSWORD_6000_PASSWORD_TO_SHORT -> {
                                        password_block.error = getString(getCloudError(err))
                                    }
                                    // Shown on the promo field, with an error icon at its end,
                                    // only while the switch is on; otherwise it goes to the
                                    // generic error display.
                                    CloudError.REGKEY_7000_NOT_VALID -> {
                                        if (have_promo_switcher.isChecked) {
                                            promo_code_block.error = getString(getCloudError(err))
                                            promo_code.setCompoundDrawablesWithIntrinsicBounds(
                                                null,
                                                null,
                                                ContextCompat.getDrawable(
                                                    this@RegistrationActivity,
                                                    R.drawable.error_icon
                                                ),
                                                null
                                            )
                                        }
                                        else {
                                            showCloudError(this@RegistrationActivity, err)
                                        }
                                    }
                                    CloudError.EMAIL_8000_EMAIL_NOT_SENT_INTERNAL_ERROR -> {
                                        email_block.error = getString(getCloudError(err))
                                    }
                                    else -> {
                                        showCloudError(this@RegistrationActivity, err)
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // The body of a non-2xx response is not read; the generic -1 error is
                        // shown instead.
                        runOnUiThread {
                            showCloudError(this@RegistrationActivity, -1)
                        }
                    }
                }
                catch (e: Exception) {
                    Log.e(TAG, e.toString())

                    runOnUiThread {
                        showCloudError(this@RegistrationActivity, -1)
                    }
                }
            }
        }
    }

    /**
     * Shows the agreement only when at least one legal URL is configured; with none, the checkbox
     * is hidden and pre-checked so it never blocks registration.
     */
    private fun initAgreement() {
        val settings = AppSettings.getInstance(this)

        if (settings.termOfUse.isEmpty() &&
            settings.affiliate.isEmpty() &&
            settings.privacyPolicy.isEmpty()) {
            agreement.visibility = View.GONE
            agreement_text.visibility = View.GONE
            agreement.isChecked = true
        }
        else {
            agreement.visibility = View.VISIBLE
            agreement_text.visibility = View.VISIBLE
            agreement.isChecked = false

            // Builds HTML from the heading plus one link per non-empty URL, in the fixed order
            // terms, privacy, affiliate, each preceded by br so it sits on its own line; e.g. with
            // only terms and affiliate set, two links follow the heading.
            var text = getString(R.string.legal_i_agree_with) + ":"
            val links = ArrayList<String>()
            if (settings.termOfUse.isNotEmpty())
                links.add("<br><a href=\"${settings.termOfUse}\">${getString(R.string.legal_terms_of_use)}</a>")

            if (settings.privacyPolicy.isNotEmpty())
                links.add("<br><a href=\"${settings.privacyPolicy}\">${getString(R.string.legal_privacy_policy)}</a>")

            if (settings.affiliate.isNotEmpty())
                links.add("<br><a href=\"${settings.affiliate}\">${getString(R.string.legal_affiliate_agreement)}</a>")

            for (item in links) {
                text += " $item"
            }

            agreement_text.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // LinkMovementMethod makes the anchors in the rendered text clickable.
            agreement_text.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The action-bar up arrow closes the activity; other items go to the superclass.
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * A right swipe closes the screen, the same as the close button.
     */
    override fun onSwipedRight() {
        finish()
    }
}
