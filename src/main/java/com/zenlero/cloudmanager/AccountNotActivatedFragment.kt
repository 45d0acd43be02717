/*
 * Fragment version of the activation-code screen, hosted by `MainActivity`. The flow matches the
 * activity version: resend requests a new code, and a six-character entry or any editor action
 * calls `processActivation`. That method posts `checkActivationKeyQuick` on a background thread
 * and posts the result back to the UI thread. On success or "already activated", it logs the
 * account in by calling `mainActivity.loginAccount` with `email` and the stored `intent` instead
 * of closing. The fields `email` and `intent` keep their defaults (empty and null) unless they are
 * set from outside.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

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

class AccountNotActivatedFragment : Fragment() {
	val TAG = AccountNotActivatedFragment::class.java.name
	var email: String = ""
	/**
	 * Passed unchanged to `loginAccount` after a successful activation; it is null unless it was
	 * set.
	 */
	var intent: Intent? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.account_not_activated_fragment, container, false)
	}

	override fun onStart() {
		// This is a non-null cast, so it throws if the host activity is not a `MainActivity`.
		val mainActivity = activity as MainActivity

		// The listeners are attached in `onStart`, after `onCreateView` has returned the view, so
		// `requireView()` succeeds here.
		requireView().findViewById<TextView>(R.id.resend_btn).setOnClickListener {
			doAsync {
				val response = try { CloudApiManager
					.getInstance(mainActivity)
					.zenleroAPI
					.reactivateAccountQuick(
						ReactivateAccountQuickRequest(
							email.trim()
						)
					).execute()
				} catch (e: Exception) {
					// Any exception from the call is shown as the generic code -1 on the host
					// activity.
					mainActivity.runOnUiThread { showCloudError(mainActivity, -1) }
					return@doAsync
				}

				if (response.isSuccessful) {
					val body = response.body()
					// Only a non-null body with `error_code` 0 counts as success; otherwise the
					// body's code is shown, or -1 when the body is null.
					if (body != null && body.error_code == 0) {
						Log.e(TAG, "reactivateAccountQuick success")
					} else {
						mainActivity.runOnUiThread { showCloudError(mainActivity, body?.error_code ?: -1) }
					}
				} else {
					mainActivity.runOnUiThread { showCloudError(mainActivity, -1) }
				}
			}
		}

		requireView().findViewById<AppCompatEditText>(R.id.code_text).addTextChangedListener(object :
			TextWatcher {
			override fun afterTextChanged(s: Editable?) {
				// Submit as soon as the six-character code is complete
				if (s != null) {
					// Exactly six characters triggers submission; retyping the sixth character
					// after a deletion submits again.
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

		requireView().findViewById<AppCompatEditText>(R.id.code_text).requestFocus()
		showKeyboard()

		// Any editor action submits, whatever the length of the entered text.
		requireView().findViewById<AppCompatEditText>(R.id.code_text).setOnEditorActionListener { _, i, k ->
			processActivation()
			true
		}

		super.onStart()
	}

	fun processActivation() {
		// This is a nullable cast, so when the fragment has no host activity the call does nothing
		// at all.
		val mainActivity = activity as MainActivity?
		if (mainActivity != null) {
			hideKeyboard()
			requireView().findViewById<TextInputLayout>(R.id.code_block).error = null
			doAsync {
				val response = try { CloudApiManager
					.getInstance(mainActivity)
					.zenleroAPI
					.checkActivationKeyQuick(
						CheckActivationKeyQuickRequest(
							email.trim(),
							requireView().findViewById<AppCompatEditText>(R.id.code_text).text.toString().trim()
						)
					).execute()
				} catch (e: Exception) {
					mainActivity.runOnUiThread {
						this@AccountNotActivatedFragment.showKeyboard()
						requireView().findViewById<TextInputLayout>(R.id.code_block).error = getString(getCloudError(-1))
					}
					return@doAsync
				}

				mainActivity.runOnUiThread {
					if (response.isSuccessful) {
						val body = response.body()
						// A code that has already been used counts as success, so login still
						// proceeds.
						if (body?.error_code == 0 || body?.error_code == CloudError.CUSTOMER_5004_USER_ALREADY_ACTIVATED.errorCode) {
							Log.e(TAG, "checkActivationKeyQuick success")
							requireView().findViewById<TextInputLayout>(R.id.code_block).error = null
							this@AccountNotActivatedFragment.hideKeyboard()
							// `loginAccount` runs on its own background thread, and it receives
							// `email` untrimmed, unlike the two API requests.
							doAsync {
								mainActivity.loginAccount(
									email,
									intent = intent
								)
							}
						} else {
							this@AccountNotActivatedFragment.showKeyboard()
							requireView().findViewById<TextInputLayout>(R.id.code_block).error = getString(
								getCloudError(
									body?.error_code ?: -1
								)
							)
						}
					} else {
						this@AccountNotActivatedFragment.showKeyboard()
						requireView().findViewById<TextInputLayout>(R.id.code_block).error = getString(
							getCloudError(-1)
						)
					}
				}
			}
		}
	}
}
