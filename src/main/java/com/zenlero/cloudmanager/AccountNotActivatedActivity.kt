/*
 * Handles an account activation screen: it reads the account email and an optional title from the
 * launching intent, lets the user request a new code, and checks a typed activation code against
 * the cloud API. Both network calls run on Anko's `doAsync` background thread because `execute()`
 * blocks, and every UI change is posted back through `runOnUiThread`. The code is submitted by
 * `processActivation`, either when the field reaches six characters or on any editor action. A
 * success, or an "already activated" reply, sets result 25 and closes the screen; any other reply
 * puts an error on the code field and reopens the keyboard.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CheckActivationKeyQuickRequest
import com.zenlero.cloudapi.json.ReactivateAccountQuickRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard

import org.jetbrains.anko.doAsync

class AccountNotActivatedActivity : SwipeRightActivity() {
	val TAG = AccountNotActivatedActivity::class.java.name
	/**
	 * Filled from the intent extra and empty when the extra is missing; it is trimmed before each
	 * request.
	 */
	var email: String = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_account_not_activated)
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		if (intent != null) {
			// A missing extra gives an empty string instead of null, so the later `trim()` calls
			// always receive a String.
			email = intent.getStringExtra("user_email_intent_name") ?: ""
			// The title is replaced only when the extra is present, so the default title stays
			// otherwise.
			if (intent.hasExtra("title_intent_name"))
				title = intent.getStringExtra("title_intent_name")
		}

		findViewById<TextView>(R.id.resend_btn).setOnClickListener {
			doAsync {
				val response = try { CloudApiManager
					.getInstance(this@AccountNotActivatedActivity)
					.zenleroAPI
					.reactivateAccountQuick(
						ReactivateAccountQuickRequest(
							email.trim()
						)
					).execute()
				} catch (e: Exception) {
					// Any exception thrown by the call is reported with the generic code -1, the
					// same code used for an HTTP failure.
					runOnUiThread { showCloudError(this@AccountNotActivatedActivity, -1) }
					return@doAsync
				}

				if (response.isSuccessful) {
					val body = response.body()
					// Only a non-null body with `error_code` 0 counts as success; a null body
					// reaches the else branch and shows -1.
					if (body != null && body.error_code == 0) {
						Log.e(TAG, "reactivateAccountQuick success")
					} else {
						runOnUiThread { showCloudError(this@AccountNotActivatedActivity, body?.error_code ?: -1) }
					}
				} else {
					runOnUiThread { showCloudError(this@AccountNotActivatedActivity, -1) }
				}
			}
		}

		// Focusing the field and showing the keyboard lets the user type the code straight away.
		findViewById<AppCompatEditText>(R.id.code_text).requestFocus()
		showKeyboard()

		findViewById<AppCompatEditText>(R.id.code_text).addTextChangedListener(object :TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				// Submit as soon as the six-character code is complete
				if (s != null) {
					// The check is for exactly 6, so a seventh character does not resubmit, but
					// deleting to five and retyping the sixth submits again.
					if (s.length == 6) {
						processActivation()
					}
				}
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}
		})

		// Any editor action submits, whatever the current length; the action id and key event are
		// ignored.
		findViewById<AppCompatEditText>(R.id.code_text).setOnEditorActionListener { _, i, k ->
			processActivation()
			true
		}
	}

	override fun onSwipedRight() {
		closeActivity()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			closeActivity()
			true
		} else super.onOptionsItemSelected(item)
	}

	override fun onBackPressed() {
		closeActivity()
	}

	/**
	 * Back, home and swipe all end here, so the keyboard is hidden before every finish.
	 */
	fun closeActivity() {
		hideKeyboard(this)
		finish()
	}

	fun processActivation() {
		// Clears the previous attempt's error before the new request starts.
		findViewById<TextInputLayout>(R.id.code_block).error = null
		hideKeyboard(this)
		doAsync {
			val response = try { CloudApiManager
				.getInstance(this@AccountNotActivatedActivity)
				.zenleroAPI
				.checkActivationKeyQuick(
					CheckActivationKeyQuickRequest(
						email.trim(),
						findViewById<AppCompatEditText>(R.id.code_text).text.toString().trim()
					)
				).execute()
			} catch (e: Exception) {
				runOnUiThread {
					this@AccountNotActivatedActivity.showKeyboard()
					// The error text is the string resource that `getCloudError` returns for the
					// generic code -1.
					findViewById<TextInputLayout>(R.id.code_block).error = getString(getCloudError(-1))
				}
				return@doAsync
			}

			runOnUiThread {
				if (response.isSuccessful) {
					val body = response.body()
					// An already-activated reply is treated as success, so a code entered after
					// activation has happened still closes the screen normally.
					if (body?.error_code == 0 || body?.error_code == CloudError.CUSTOMER_5004_USER_ALREADY_ACTIVATED.errorCode) {
						Log.e(TAG, "checkActivationKeyQuick success")
						findViewById<TextInputLayout>(R.id.code_block).error = null
						// The caller receives result code 25 only on this success path; every
						// other way of closing leaves the default result.
						setResult(25)
						closeActivity()
					} else {
						this@AccountNotActivatedActivity.showKeyboard()
						findViewById<TextInputLayout>(R.id.code_block).error = getString(
							getCloudError(
								body?.error_code ?: -1
							)
						)
					}
				} else {
					this@AccountNotActivatedActivity.showKeyboard()
					findViewById<TextInputLayout>(R.id.code_block).error = getString(getCloudError(-1))
				}
			}
		}
	}
}
