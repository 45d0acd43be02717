/*
 * Offers the stored account logins in an auto-complete field and returns the field's text to the
 * caller with result code 15 when Next is tapped. Back, home and right swipe finish without
 * setting a result, so the caller receives the default cancelled result. The loading overlay
 * methods fade in a click-swallowing frame with a spinner, and hide it again.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

class ChooseAccountActivity : SwipeRightActivity() {

    private val TAG = ChooseAccountActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_account)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val settings = AppSettings.getInstance(this)
        // Only the logins are listed; the first stored account is preselected later, so at least
        // one account must exist or the indexing throws.
        val accounts = settings.accounts.map { it.login }
        findViewById<AppCompatAutoCompleteTextView>(R.id.account_spinner).setAdapter(ArrayAdapter(this, R.layout.simple_login_item, accounts))
        findViewById<AppCompatAutoCompleteTextView>(R.id.account_spinner).setOnTouchListener { _, event ->
            when (event.action) {
                // Show the full account list when the field is touched
                MotionEvent.ACTION_UP -> findViewById<AppCompatAutoCompleteTextView>(R.id.account_spinner).showDropDown()
            }
            // Returning false leaves the touch to normal handling, so focus and cursor still work
            // while the full list drops down on release.
            false
        }
        // Passing false as the filter flag stops the preset text from narrowing the dropdown to
        // that one login.
        findViewById<AppCompatAutoCompleteTextView>(R.id.account_spinner)
            .setText(settings.accounts[0].login, false)

        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            // return selected account to the intent start activity
            val i = Intent().apply {
                // Whatever text is in the field is returned, even if it was typed and matches no
                // stored account.
                putExtra("user_email_intent_name",
                    findViewById<AppCompatAutoCompleteTextView>(R.id.account_spinner).text.toString())}
            setResult(15, i)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home-> {
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        closeActivity()
    }

    fun closeActivity() {
        finish()
    }

    fun startLoadingAnimation() {
        hideKeyboard(this)
        // The frame starts fully transparent and fades in over 5000 ms; setListener(null) clears
        // any listener left on the view's animator.
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
        // swallow clicks while loading
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1f)
            .setDuration(5000L)
            .setListener(null)
        startLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
    }

    fun stopLoadingAnimation() {
        // Hides the frame at once, with no fade-out, and stops the spinner.
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
        stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
    }

    override fun onSwipedRight() {
        finish()
    }

}
