/*
 * Runs a PIN-code recovery wizard that opens on the account-choice fragment, then logs in with
 * that account's stored credentials and asks the server to restore the stored PIN code. Each
 * fragment is given callbacks, so the activity alone drives the flow and fragments only report
 * user actions. Every network outcome ends in setFragment, which hides the loading overlay and
 * shows either the success or the failure fragment. The shared send button forwards to whichever
 * fragment is current, and lastEmail keeps the chosen login so a retry can repeat the whole
 * login-then-restore sequence.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.RestorePinCodeRequest
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudmanager.pinrecoveryfragments.PinRecoveryAbstractFragment
import com.zenlero.cloudmanager.pinrecoveryfragments.PinRecoveryChooseAccountFragment
import com.zenlero.cloudmanager.pinrecoveryfragments.PinRecoveryFailureFragment
import com.zenlero.cloudmanager.pinrecoveryfragments.PinRecoverySuccessFragment
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import kotlinx.android.synthetic.main.activity_pin_recovery.*
import kotlinx.android.synthetic.main.yes_no_dialog.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PinRecoveryActivity : SwipeRightActivity() {
    private val TAG = PinRecoveryActivity::class.qualifiedName

    private var currentDialog: Dialog? = null

    /**
     * Set each time an account is chosen; the failure fragment's retry reuses it to run login and
     * restore again.
     */
    private var lastEmail = ""

    private val chooseAccountFragment = PinRecoveryChooseAccountFragment().apply {
        onChoose = {
            lastEmail = it
            restorePinCode(it)
        }
        onShowBottomControls = { showBottomControls(it) }
    }
    private val successFragment = PinRecoverySuccessFragment().apply {
        onDone = { closeActivity() }
        // Resending skips the login and repeats only the restore request; no loading overlay is
        // started on this path.
        onResend = { restorePinRequest() }
        onShowBottomControls = { showBottomControls(it) }
    }
    private val failureFragment = PinRecoveryFailureFragment().apply {
        onRetry = { restorePinCode(lastEmail) }
        onShowBottomControls = { showBottomControls(it) }
    }

    /**
     * Assigned only through setFragment; reading it before the first setFragment call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentFragment: PinRecoveryAbstractFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_recovery)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs before the send button gets its listener, so currentFragment is always set by the
        // time a click reaches onNext().
        setFragment(chooseAccountFragment)
        close_btn.setOnClickListener { askUserForExit() }
        cancel_btn.setOnClickListener { askUserForExit()  }
        send_btn.setOnClickListener { currentFragment.onNext() }
    }

    override fun onSwipedRight() {
        closeActivity()
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    override fun onBackPressed() {
        closeActivity()
        // closeActivity has already called finish(); the superclass call still runs its own back
        // handling afterwards.
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Dismissing here keeps an open confirmation dialog from outliving the activity's window.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread; the dismiss listener clears
     * currentDialog, so onDestroy only dismisses a dialog that is still showing.
     */
    fun askUserForExit() {
        runOnUiThread {
            hideKeyboard(this)
            val dlg = Dialog(this)
            val layout = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            layout.message.setText(R.string.wizards_common_interrupt_request)
            layout.positive_btn.setOnClickListener {
                finish()
                dlg.dismiss()
            }
            layout.negative_btn.setOnClickListener {
                dlg.dismiss()
            }
            dlg.setOnDismissListener {
                currentDialog = null
            }
            dlg.setContentView(layout)
            setDialogWidth(this, dlg)
            currentDialog = dlg
            dlg.show()
        }
    }

    /**
     * Uses the first stored account whose login matches, so duplicate logins resolve to the
     * earliest entry. With no match it goes straight to the failure fragment and sends no request.
     * A login counts as successful only when a body is parsed and its error_code is 0; an HTTP
     * error leaves body() null, so it also leads to failure.
     */
    private fun restorePinCode(login: String) {
        startLoadingAnimation()

        val settings = AppSettings.getInstance(this)
        val api = CloudApiManager.getInstance(this)

        val account = settings.accounts.firstOrNull {
            it.login == login
        }

        if (account != null) {
            api.zenleroAPI.login(SecurityLoginRequest(account.login, account.password, client_key = settings.cloudApiKey))
                    .enqueue(object : Callback<SecurityLoginResponse> {
                        override fun onResponse(call: Call<SecurityLoginResponse>, response: Response<SecurityLoginResponse>) {
                            val resp = response.body()
                            if (resp != null && resp.error_code == 0) {
                                restorePinRequest()
                            }
                            else {
                                setFragment(failureFragment)
                            }
                        }

                        override fun onFailure(call: Call<SecurityLoginResponse>, t: Throwable) {
                            setFragment(failureFragment)
                        }

                    })
        } else {
            setFragment(failureFragment)
        }
    }

    /**
     * Sends the PIN code held in AppSettings; success needs a non-null body with error_code 0, and
     * any other response or transport failure shows the failure fragment.
     */
    private fun restorePinRequest() {
        val settings = AppSettings.getInstance(this)
        val api = CloudApiManager.getInstance(this)

        api.zenleroAPI.restorePinCode(RestorePinCodeRequest(settings.pinCode)).enqueue(object : Callback<ErrorResponse> {
            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                val resp = response.body()
                if (resp != null && resp.error_code == 0) {
                    setFragment(successFragment)
                }
                else {
                    setFragment(failureFragment)
                }
            }

            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                setFragment(failureFragment)
            }
        })
    }

    fun showBottomControls(show: Boolean) {
        bottom_controls.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setFragment(fragment: PinRecoveryAbstractFragment) {
        // Stopping the overlay here means every result path hides it, with no separate cleanup in
        // the callbacks.
        stopLoadingAnimation()
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_block, currentFragment)
        // Network callbacks can arrive after the activity's state is saved, where a plain commit()
        // would throw IllegalStateException.
        transaction.commitAllowingStateLoss()
    }


    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            // The GONE check makes repeated calls harmless: while the overlay is visible, the fade
            // and image animation are not restarted.
            if (loading_frame.visibility == View.GONE) {
                loading_frame.alpha = 0f
                // Consume clicks so the content underneath stays inactive while loading
                loading_frame.setOnClickListener {
                }
                loading_frame.visibility = View.VISIBLE
                // Fades from alpha 0 to 1 over 5000 ms; setListener(null) clears any listener left
                // on the shared animator.
                loading_frame.animate().alpha(1f).setDuration(5000).setListener(null)

                startLoadingAnimation(loading_image)
            }
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            // Hides the frame without checking its state, so calling this when nothing is loading
            // does no harm.
            loading_frame.visibility = View.GONE

            stopLoadingAnimation(loading_image)
        }
    }

}
