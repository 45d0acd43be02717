/*
 * Runs the sign-in screen: it checks the email and password fields, sends a login request through
 * the cloud API on a background thread, and on success or a not-activated account records the
 * account in app settings and rebuilds the host's navigation menu. onViewCreated wires the views,
 * feeding saved accounts into the email autocomplete and passing the typed email to the
 * password-restore and registration screens. singin does the network work off the main thread and
 * returns through runOnUiThread before touching views, settings or the menu. proccessAccount then
 * merges the account into the stored list and saves it. The host must be MainActivity, since every
 * path casts the activity to it.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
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

class LoginFragment : Fragment() {

    /**
     * Used as the log tag when a sign-in attempt throws.
     */
    val TAG = LoginFragment::class.qualifiedName

    //LifeCycle    **********************************************************************************
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.activity_login, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppBarLayout>(R.id.titlebar_block)?.
              visibility = View.GONE

        // This cast throws if the fragment is attached to any other activity type.
        val activity = activity as MainActivity

        with(requireView().findViewById<Button>(R.id.registration_button)){

            // The button shows only when the setting is exactly true, so a null settings instance
            // also hides it.
            this.visibility = if (AppSettings.getInstance(activity)?.cloudRegistrationEnabled == true) View.VISIBLE
                else View.GONE

        }


        // The !! throws here if no settings instance is available, before any listener is set.
        val appSettings = AppSettings.getInstance(activity)!!

        //Autofill accounts
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.setAdapter(
            ArrayAdapter(activity, R.layout.simple_login_item, appSettings.savedAccounts)
        )

        // Tapping the drawable at the right edge opens the list of saved accounts
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // A release counts as a tap on the drawable at index 2 when it falls within that
                // drawable's width from the right edge. For example, with a view width of 400 and
                // a drawable width of 48, any x of 352 or more opens the list.
                if (event.x >= requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).
                          width - requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).
                          compoundDrawables[2].bounds.width()) {

                    requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.showDropDown()
                }
            }
            // Returning false lets the view handle the touch normally, so focus and text editing
            // still work after the drop-down check.
            false
        }


        requireView().findViewById<TextView>(R.id.forgot_password)?.setOnClickListener {

            val intent = Intent(activity, RestorePasswordActivity::class.java)
            // The current email text is passed on so the restore screen can start with it filled
            // in.
            intent.putExtra( "user_email_intent_name", requireView().
                  findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.text.toString())
            startActivity(intent)
        }


        //read demo credentials
        if (appSettings.demoLogin.length > 0){

            // The demo button appears only when a demo login is configured. It then signs in with
            // the stored demo password without field validation.
            requireView().findViewById<TextView>(R.id.view_demo_btn)?.visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.view_demo_btn)?.setOnClickListener {

                singin(appSettings.demoLogin, appSettings.demoPassword)
            }
        }



        requireView().findViewById<Button>(R.id.signin_button)?.setOnClickListener {


            val email = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.text.toString()
            val password = requireView().findViewById<AppCompatEditText>(R.id.password_text)?.text.toString()

            var fail = false

            // Old errors are cleared first, so a field the user has corrected no longer shows its
            // message.
            requireView().findViewById<TextInputLayout>(R.id.email_block)?.error = null
            requireView().findViewById<TextInputLayout>(R.id.password_block)?.error = null

            // Both fields are checked before returning, so two empty fields show two errors at
            // once.
            if (email.length == 0) {

                requireView().findViewById<TextInputLayout>(R.id.email_block)?.error =
                        getString(R.string.devices_add_device_errors_empty_field)

                fail = true
            }

            if (password.length == 0) {

                requireView().findViewById<TextInputLayout>(R.id.password_block)?.error =
                        getString(R.string.devices_add_device_errors_empty_field)

                fail = true
            }

            if (fail)
                return@setOnClickListener

            singin(email, password)

        }

        requireView().findViewById<Button>(R.id.registration_button)?.setOnClickListener {

            val intent = Intent(activity, RegistrationActivity::class.java)
            intent.putExtra("user_email_intent_name", requireView().
                  findViewById<AppCompatAutoCompleteTextView>(R.id.email_text)?.text.toString())
            // Started with request code 1 and prefilled with the typed email, as for the restore
            // screen.
            startActivityForResult(intent, 1)
        }

    }

    /**
     * Accounts are matched by login. A match has its password, root ID, error and role overwritten
     * in place. A new login is appended and registered with FirebaseManager, which happens only on
     * first add. Either way it becomes the current account and the settings are saved. singin
     * calls it on the UI thread.
     */
    fun proccessAccount(accountSettings: AccountSettingsItem){

        // If the fragment is no longer attached there is no activity, and the call quietly does
        // nothing.
        val activity = getActivity() as MainActivity? ?: return
        val appSettings = AppSettings.getInstance(activity)!!
        val username = accountSettings.login


        //Update account settings
        val accountItem = appSettings.accounts.firstOrNull { it.login == username }

        if (accountItem != null) {

            accountItem.password = accountSettings.password
            accountItem.rootID = accountSettings.rootID
            accountItem.error = accountSettings.error
            accountItem.role = accountSettings.role
        }
        else{

            appSettings.accounts.add(accountSettings)

            //Add account to firebase
            FirebaseManager.getInstance(activity).addAccountIfNotExist(username)

        }

        //Set account to current
        appSettings.currentAccount = username

        // This keeps the autocomplete list free of duplicates when the same user signs in again.
        if (!appSettings.savedAccounts.contains(username)) {

            appSettings.savedAccounts.add(username)
        }

        appSettings.save()

    }



    /**
     * Sends the login on an Anko background thread and reports every outcome on the UI thread.
     * Field errors go to the text inputs, other failures go to showCloudError, and success hands
     * off to proccessAccount and the activity.
     */
    fun singin(userEmail: String, userPassword: String){


        val activity = getActivity() as MainActivity? ?: return
        val appSettings = AppSettings.getInstance(activity)!!

        doAsync {

            try {

                val mCloudApiManager = CloudApiManager.getInstance(activity)

                // Cookies are cleared so that cookies from an earlier session are not sent with
                // this login.
                mCloudApiManager.clearCookies()

                val call = mCloudApiManager.zenleroAPI.login(
                    SecurityLoginRequest(userEmail, userPassword, client_key = appSettings.cloudApiKey))

                // execute blocks until the server answers, which is why the whole request runs
                // inside doAsync.
                val  response = call.execute()

                if (response?.isSuccessful == true){

                    val data = response.body()

                    // Success needs both an HTTP success and error_code 0. A successful response
                    // with an empty body goes to the error branch with code -1.
                    if (data != null && data.error_code == 0)
                        activity.runOnUiThread {

                            proccessAccount(AccountSettingsItem(userEmail, userPassword, data.root_group_id, data.user_role))

                            activity.initNavigationMenu()
                            // The navigation menu is rebuilt first, so the new account exists in
                            // the adapter before it is selected.
                            activity.naviganitonMenuAdapter!!.selectChild(userEmail)

                            // loginAccount goes back to a background thread, so the UI thread is
                            // not blocked.
                            doAsync {

                                activity.loginAccount(userEmail)
                            }
                        }

                    else
                        activity.runOnUiThread {

                            // -1 stands for a missing body, the same code the HTTP-failure and
                            // exception paths report.
                            var errorCode:Int = -1

                            if (data != null) errorCode = data.error_code

                            when (CloudError.getByValue(errorCode)){

                                // A not-activated account is still signed in. The root ID falls
                                // back to 0 and the role to an empty string if the body lacks
                                // them.
                                CloudError.OLD_USER_202_NOT_ACTIVATED -> {


                                        val rootID = data?.root_group_id ?: 0L
                                        val role = data?.user_role ?: ""

                                        proccessAccount(AccountSettingsItem(userEmail, userPassword, rootID, role))

                                        activity.initNavigationMenu()
                                        activity.naviganitonMenuAdapter!!.selectChild(userEmail)

                                        doAsync {

                                            activity.loginAccount(userEmail)
                                        }
                                }

                                CloudError.OLD_USER_204_NOT_EXIST,
                                CloudError.OLD_USER_210_BLOCKED -> {

                                    // Unknown or blocked users get the message under the email
                                    // field.
                                    view?.findViewById<TextInputLayout>(R.id.email_block)?.
                                          error = activity.getString(getCloudError(errorCode))

                                }
                                CloudError.OLD_USER_205_PASSWORD_INCORECT -> {


                                    // A wrong password gets the message under the password field,
                                    // leaving the email error clear.
                                    view?.findViewById<TextInputLayout>(R.id.password_block)?.
                                          error = activity.getString(getCloudError(errorCode))

                                }

                                else -> showCloudError(activity, errorCode)
                            }
                        }

                }
                else activity.runOnUiThread {

                    // A non-success HTTP status is reported as generic error -1.
                    showCloudError(activity, -1)
                }
            }
            catch (e: Exception) {
                // Any exception, including network failures, is logged and shown as generic error
                // -1 on the UI thread.
                Log.e(TAG, e.toString())

                activity.runOnUiThread {

                    showCloudError(activity, -1)
                }

            }

        }


    }




}
