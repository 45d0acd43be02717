/*
 * Screen that shows the signed-in account and, for individual non-demo accounts, its balance and
 * service entries, with actions to pay, choose a subscription, delete the account or log out.
 * initBalance fetches the balance on a background thread and writes it to the views on the UI
 * thread. Every child screen is started with request code 1, and its result code decides whether
 * the balance is reloaded or the account is removed. This screen reports back to its own caller
 * with result codes 20 and 21.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.EmptyRequest
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.FirebaseManager
import com.zenlero.cloudmanager.utils.TuyaManager

import org.jetbrains.anko.doAsync

class AccountDetailsActivity: SwipeRightActivity() {
    private val TAG = AccountDetailsActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_details)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val settings = AppSettings.getInstance(this)

        title = settings.signedAccount
        findViewById<LinearLayout>(R.id.balance_block).visibility =
            if (settings.isIndividualUserAccount() && !settings.isDemoAccount()) View.VISIBLE else View.GONE
        // The service block copies the balance block's visibility as just set, so both appear or
        // hide together when the screen is created.
        findViewById<LinearLayout>(R.id.service_block).visibility = if(findViewById<LinearLayout>(R.id.balance_block).visibility ==
            View.VISIBLE) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.pay_button).setOnClickListener {
            startActivityForResult(Intent(this, PayBalanceActivity::class.java), 1)
        }

        findViewById<ConstraintLayout>(R.id.logout_item).setOnClickListener {
            removeAccount()
        }

        findViewById<ConstraintLayout>(R.id.service_item).setOnClickListener {
            startActivityForResult(Intent(this, ChooseSubscriptionTypeActivity::class.java), 1)
        }

        findViewById<ConstraintLayout>(R.id.delete_item).setOnClickListener {
            val intent = Intent(this, DeleteAccountActivity::class.java)
            // DeleteAccountActivity receives the signed account login under this extra key.
            intent.putExtra("user_email_intent_name", settings.signedAccount)
            startActivityForResult(intent, 1)
        }

        initBalance()
    }

    /**
     * Re-reads AppSettings when the screen comes back to the front and refreshes the title and the
     * balance block's visibility.
     */
    override fun onRestart() {
        super.onRestart()
        val settings = AppSettings.getInstance(this)
        title = settings.signedAccount
        findViewById<LinearLayout>(R.id.balance_block).visibility =
            if (settings.isIndividualUserAccount() && !settings.isDemoAccount()) View.VISIBLE else View.GONE
    }

    /**
     * Runs the blocking execute() call on a doAsync background thread and touches views only
     * inside runOnUiThread. The balance block is hidden when the HTTP response is not successful,
     * the body is null, error_code is not 0, or any exception is thrown. Otherwise the block shows
     * the amount.
     */
    fun initBalance() {
        doAsync {
            try {
                val response = CloudApiManager.getInstance(this@AccountDetailsActivity).zenleroAPI.getCustomerBalance(
                    EmptyRequest()
                )
                    .execute()
                runOnUiThread {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody == null || responseBody.error_code != 0) {
                            findViewById<FrameLayout>(R.id.account_balance_block).visibility = View.GONE
                        } else {
                            runOnUiThread {
                                // The color follows the sign of total_amount, with separate color
                                // resources for positive, negative and zero. The chosen color is
                                // used for both the text and the block's background tint.
                                val totalAmount = responseBody.data.total_amount
                                val color = when {
                                    totalAmount > 0 -> ContextCompat.getColor(
                                        this@AccountDetailsActivity,
                                        R.color.positive_balance_color
                                    )

                                    totalAmount < 0 -> ContextCompat.getColor(
                                        this@AccountDetailsActivity,
                                        R.color.negative_balance_color
                                    )

                                    else -> {
                                        ContextCompat.getColor(this@AccountDetailsActivity, R.color.zero_balance_color)
                                    }
                                }
                                // The amount is divided by 100 as a Float and printed after a
                                // dollar sign, so 1250 shows as $12.5 and -305 as $-3.05.
                                findViewById<AppCompatTextView>(R.id.account_balance).text =
                                    "$" + totalAmount / 100.0F
                                findViewById<AppCompatTextView>(R.id.account_balance).setTextColor(color)
                                findViewById<FrameLayout>(R.id.account_balance_block).visibility = View.VISIBLE
                                findViewById<FrameLayout>(R.id.account_balance_block).backgroundTintList =
                                    ColorStateList.valueOf(color)
                            }
                        }
                    } else {
                        findViewById<FrameLayout>(R.id.account_balance_block).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<FrameLayout>(R.id.account_balance_block).visibility = View.GONE
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Switches on resultCode rather than requestCode, because every child here is started with
        // request code 1. Result 37 removes the account; results 1, 18 and 19 set result 20 for
        // this screen's caller and reload the balance. Any other code changes nothing.
        when (resultCode) {
            37 -> {
                removeAccount()
            }
            1 -> {
                setResult(20)
                initBalance()
            }
            18 -> {
                setResult(20)
                initBalance()
            }
            19 -> {
                setResult(20)
                initBalance()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun removeAccount() {
        val appSettings = AppSettings.getInstance(this)
        // signedAccount must still hold the login at this point, because both the accounts filter
        // and the FirebaseManager call use it, and it is cleared only afterwards.
        appSettings.accounts.removeAll { it.login == appSettings.signedAccount }
        FirebaseManager.getInstance(this).removeAccount(appSettings.signedAccount)
        TuyaManager(this).unregisterFCM()
        appSettings.currentAccount = ""
        appSettings.signedAccount = ""
        // Persists the cleared account fields and the shortened accounts list before the screen
        // finishes.
        appSettings.save()

        // Result 21 is returned to the caller after the account is removed.
        setResult(21)
        finish()
    }
}
