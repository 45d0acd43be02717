/*
 * Hosts the balance payment flow. It reads a starting amount and a flag from the Intent, titles
 * itself with the signed-in account, and opens the amount entry fragment. goToWeb later swaps that
 * fragment for a web payment page in the same container. Leaving by the up button or a swipe hides
 * the keyboard first.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import com.zenlero.cloudmanager.paybalancefragments.EnterPayment
import com.zenlero.cloudmanager.paybalancefragments.WebPayment
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class PayBalanceActivity : SwipeRightActivity() {
    private val TAG = PayBalanceActivity::class.qualifiedName
    /**
     * Starting amount from the Intent, 0 when the extra is absent.
     */
    var initialValue: Long = 0L
    /**
     * False when the Intent omits the extra.
     */
    var showRequiredPaymentText: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_balance)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initialValue = intent.getLongExtra("initial_payment_value_intent_name", 0L)
        showRequiredPaymentText = intent.getBooleanExtra("show_required_payment_text_intent_name", false)
        title = AppSettings.getInstance(this).signedAccount

        // Runs on every onCreate, including recreation, so a restored activity always goes back to
        // the entry step.
        supportFragmentManager.beginTransaction().apply {
            replace(com.zenlero.pro.R.id.content_block, EnterPayment())
            // Allows the commit after state is saved, though the change may then be lost on
            // restore.
            commitAllowingStateLoss()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Hides the keyboard before finishing, so it doesn't stay open over the previous
                // screen.
                hideKeyboard(this@PayBalanceActivity)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSwipedRight() {
        hideKeyboard(this@PayBalanceActivity)
        finish()
    }

    fun goToWeb(url: String) {
        supportFragmentManager.beginTransaction().apply {
            // The URL is set on the new fragment before it is committed, so it is in place before
            // the page loads.
            replace(com.zenlero.pro.R.id.content_block, WebPayment().apply { this.url = url})
            commitAllowingStateLoss()        }
    }
}
