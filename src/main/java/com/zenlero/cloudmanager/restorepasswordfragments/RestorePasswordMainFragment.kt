/*
 * Lets the user enter an email, with a dropdown of saved accounts, and request a quick password
 * restore. A button click validates the field, disables the button and runs restorePasswordQuick
 * on a background thread. It then returns to the UI thread to either open the hosting activity's
 * success fragment or show an error. The email property keeps the last submitted value so the
 * field is refilled when the view is recreated.
 */
package com.zenlero.cloudmanager.restorepasswordfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.SimpleEmailRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.RestorePasswordActivity
import com.zenlero.cloudmanager.utils.AppSettings
import org.jetbrains.anko.doAsync

class RestorePasswordMainFragment : RestorePasswordFragmentAbstract() {
    val TAG: String? = RestorePasswordMainFragment::class.qualifiedName
    /**
     * Updated on each click before validation and written back into the field by onViewCreated.
     */
    var email = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.restore_password_main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must be hosted by RestorePasswordActivity. Any other host makes this cast
        // throw.
        val activity: RestorePasswordActivity = this.activity as RestorePasswordActivity
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.run {
            // Passing false sets the text without filtering, so restoring the email does not pop
            // up the suggestion list.
            setText(email, false)
        }
        val settings = AppSettings.getInstance(activity)

        // отображение выпадашки по тыку в правую иконку
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).setAdapter(
            ArrayAdapter(
                activity,
                R.layout.simple_login_item,
                settings.savedAccounts
            )
        )
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)
            .setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // The drop-down opens only for touches over the right compound drawable. For
                    // example, with a 600px field and a 48px icon, any x of 552 or more counts.
                    if (event.x >= requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).width - requireView().findViewById<AppCompatAutoCompleteTextView>(
                            R.id.email_text
                        ).compoundDrawables[2].bounds.width()
                    ) {
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).showDropDown()
                    }
                }
                // Returning false leaves the touch unconsumed, so normal focusing and typing still
                // work.
                false
            }
        // обработчик по нажатию на кнопку инициализирует процесс асинхронного восстановления пароля
        val fragment = this
        requireView().findViewById<Button>(R.id.restore_password_button)
            .setOnClickListener {
                // Disabling the button blocks duplicate requests while one is in flight.
                requireView().findViewById<Button>(R.id.restore_password_button).isEnabled =
                    false

                // забираем значение email из поля
                fragment.email = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString()

                // Clears any error left from the previous attempt before the new one is checked.
                requireView().findViewById<TextInputLayout>(R.id.email_block).error = null

                // проверка на пустоту
                if (fragment.email.length == 0) {
                    requireView().findViewById<TextInputLayout>(R.id.email_block).error = getString(
                        R.string.devices_add_device_errors_empty_field
                    )
                    requireView().findViewById<Button>(R.id.restore_password_button).isEnabled = true
                    return@setOnClickListener
                }

                // попытка восстановления пароля
                doAsync {
                    try {
                        val mApiManager = CloudApiManager.getInstance(activity)
                        val body = SimpleEmailRequest(fragment.email)
                        val call = mApiManager.zenleroAPI.restorePasswordQuick(body)
                        val response = call.execute()
                        activity.runOnUiThread {
                            // Uses the nullable view so nothing crashes if the fragment's view was
                            // destroyed while the request was running.
                            fragment.view?.findViewById<Button>(R.id.restore_password_button)?.isEnabled =
                                true
                        }

                        if (response.isSuccessful) {
                            val result = response.body()
                            activity.runOnUiThread {
                                // Success requires both a body and error_code 0. A null body falls
                                // through to the error branch with code -1.
                                if (result != null && result.error_code == 0) {
                                    activity.setSuccessFragment()
                                } else {
                                    val errcode = result?.error_code?: -1
                                    val cloud_error = CloudError.getByValue(errcode)
                                    // These three account-state errors are shown inline under the
                                    // email field. Other codes go to the general error display.
                                    if (cloud_error == CloudError.OLD_USER_202_NOT_ACTIVATED
                                        || cloud_error == CloudError.OLD_USER_204_NOT_EXIST
                                        || cloud_error == CloudError.OLD_USER_210_BLOCKED
                                    ) {
                                        fragment.view?.findViewById<TextInputLayout>(R.id.email_block)?.error =
                                            getString(getCloudError(errcode))
                                    } else {
                                        showCloudError(activity, result?.error_code ?: -1)
                                    }
                                }
                            }
                        } else {
                            // A non-2xx HTTP response is reported as the generic error -1.
                            activity.runOnUiThread {
                                showCloudError(activity, -1)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception, network failures included, is logged and reported as the
                        // generic error.
                        Log.e(TAG, e.toString())
                        activity.runOnUiThread {
                            showCloudError(activity, -1)
                        }
                    } finally {
                        // Runs on every path, so the button is always re-enabled once the attempt
                        // finishes.
                        activity.runOnUiThread {
                            fragment.view?.findViewById<Button>(R.id.restore_password_button)?.isEnabled =
                                true
                        }
                    }
                }
            }

    }
}
