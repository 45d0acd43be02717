/*
 * Lets the user delete their cloud account after confirming in a yes/no dialog, then returns to
 * the caller with a result code. The button opens the dialog through askUserDeleteFolder, whose
 * positive button calls deleteAccount. That method runs the API call on a background thread and
 * hands every UI change back to the main thread through runOnUiThread. The open dialog is kept in
 * currentDialog so onDestroy can dismiss it, and a loading overlay blocks input while the request
 * runs.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import org.jetbrains.anko.doAsync

class DeleteAccountActivity : SwipeRightActivity() {

    private val TAG = DeleteAccountActivity::class.qualifiedName
    /**
     * Filled from the launching intent; stays empty when the extra is missing.
     */
    var email : String = ""
    /**
     * Set only while the confirmation dialog is showing; its dismiss listener clears it again.
     */
    var currentDialog: Dialog? = null

    //----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        setSupportActionBar(findViewById(R.id.toolbar))

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        if(intent != null) {
            // A missing extra yields an empty email, and the title is then left unchanged.
            email = intent.getStringExtra("user_email_intent_name") ?: ""
            if(intent.hasExtra("user_email_intent_name"))
                title = email
        }

        val btn = findViewById<Button>(R.id.delete_account_button)
        btn.setOnClickListener {
            askUserDeleteFolder()
        }
    }

    override fun onSwipedRight() {
        closeActivity()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        closeActivity()
    }

    override fun onDestroy() {
        // Dismissing here keeps a still-open dialog from outliving the activity window.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    /**
     * Up, back and swipe-right all end here, so the keyboard is hidden before every exit.
     */
    fun closeActivity() {
       hideKeyboard()
        finish()
    }

    fun deleteAccount() {
        startLoadingAnimation()

        doAsync {
            // A thrown exception such as a network failure takes the catch path, which stops the
            // overlay itself because it returns before the shared stop at the end.
            val userDeleteResponse = try {
                CloudApiManager.getInstance(this@DeleteAccountActivity)
                        .zenleroAPI.deleteUserAccount().execute()
            } catch (e: Exception) {
                runOnUiThread {
                    stopLoadingAnimation()
                    showCloudError(this@DeleteAccountActivity, -1)
                }
                return@doAsync
            }
            if (userDeleteResponse.isSuccessful) {
                // The body is read as an error_code holder; only CloudError.SUCCESS counts as a
                // completed deletion.
                val result = userDeleteResponse.body() as ErrorResponse?
                if (result != null) {
                    val errorCode = CloudError.getByValue(result.error_code)
                    if (errorCode == CloudError.SUCCESS) {
                        runOnUiThread {
                            stopLoadingAnimation()
                            // The caller gets result code 37 only on success; any other outcome
                            // keeps the activity open.
                            setResult(37)
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            showCloudError(this@DeleteAccountActivity, result.error_code)
                        }
                    }
                }
                else{
                    //empty result body
                    runOnUiThread {
                        // -1 is passed wherever no server error_code exists: exception, empty
                        // body, or an unsuccessful HTTP status.
                        showCloudError(this@DeleteAccountActivity, -1)
                    }
                }
            }
            else
                runOnUiThread {
                    showCloudError(this@DeleteAccountActivity, -1)
                }

            // Every path that reaches this point, including server-reported errors, gets the
            // overlay removed here.
            runOnUiThread {
                stopLoadingAnimation()
            }
        }
    }

    fun askUserDeleteFolder()
    {
        val dialog= Dialog(this)
        val view = layoutInflater.inflate(R.layout.yes_no_dialog,null)

        view.findViewById<TextView>(R.id.message).setText(R.string.user_profile_close_warning2)
        view.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            dialog.dismiss()
            deleteAccount()
        }


        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(view)
        // Clears the field however the dialog closes, whether by either button or by cancelling
        // it.
        dialog.setOnDismissListener {
            currentDialog = null
        }

        setDialogWidth(this, dialog)
        dialog.show()
        currentDialog = dialog
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard()

            //check is animation already running
            if (findViewById<FrameLayout>(R.id.loading_frame).visibility == View.GONE) {
                findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
                // An empty click listener consumes taps so views under the overlay cannot be
                // pressed.
                findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {} //this is to avoid user clicking on the elements behind the loading frame
                findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE

                // Starts from alpha 0 and fades in over 5000 ms.
                findViewById<FrameLayout>(R.id.loading_frame).animate()
                        .alpha(1.0f)
                        .setDuration(5000)
                        .setListener(null)
                val imageView = findViewById<ImageView>(R.id.loading_image)
                // The ImageView argument selects the imported helper, not this no-argument method.
                startLoadingAnimation(imageView)
            }
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val imageView = findViewById<ImageView>(R.id.loading_image)
            stopLoadingAnimation(imageView)
        }
    }
}
