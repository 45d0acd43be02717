/*
 * Shows a four-digit PIN lock screen that closes itself once the user enters the stored PIN or
 * passes a biometric prompt. If no PIN is stored, onCreate finishes at once. Otherwise it builds
 * the biometric prompt, the four indicator circles and the keypad grid, whose adapter reports key
 * commands back to edit currentPin. Every assignment to currentPin goes through its setter, which
 * keeps at most four characters, repaints the circles and calls validatePinCode at four digits.
 * Back, home and right swipe move the task to the background, so the activity stays unfinished.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.HapticFeedbackConstants
import android.view.MenuItem
import android.widget.GridView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.adapters.PinCodeAdapter
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard

class PinCodeActivity : SwipeRightActivity() {
    private val TAG = PinCodeActivity::class.qualifiedName

    /**
     * Ordered left to right; circle i is shown full exactly when the entered PIN has more than i
     * characters.
     */
    private lateinit var circles: List<AppCompatImageView>
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * Both prompt fields are assigned in setupBiometricCode, which has to run before any
     * authenticate call.
     */
    private lateinit var biometricPrompt : BiometricPrompt

    /**
     * Example: setting "123" fills circles 0 to 2 and empties circle 3; setting "12345" is stored
     * as "1234", fills all four and triggers validation.
     */
    private var currentPin = ""
        set(value) {
            field = value
            if (field.length > 4)
                field = field.substring(0, 4)

            for (i in field.indices)
                circles[i].setImageResource(R.drawable.pincode_circle_full)

            for (i in field.length until circles.size)
                circles[i].setImageResource(R.drawable.pincode_circle)

            if (field.length == 4)
                validatePinCode()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pincode)

        val settings = AppSettings.getInstance(this)
        // Finishing here returns before circles is assigned, so nothing on this path may touch
        // currentPin.
        if (settings.pinCode.isEmpty()) {
            finish()
            return
        }

        setupBiometricCode()

        circles = listOf(
                findViewById(R.id.circle_1),
                findViewById(R.id.circle_2),
                findViewById(R.id.circle_3),
                findViewById(R.id.circle_4))

        // The biometric flag is passed only to the fingerprint key's item.
        initGridView(settings.isBiometricEnabled)

        findViewById<AppCompatTextView>(R.id.forgot_pin_button).setOnClickListener {
            startActivityForResult(Intent(this, PinRecoveryActivity::class.java), 1)
        }

        if (settings.isBiometricEnabled)
            biometricPrompt.authenticate(promptInfo)
    }

    private fun initGridView(isBiometricEnabled: Boolean) {
        // Twelve keys in row order: 1 to 9, fingerprint, 0, backspace.
        val list = listOf(
                PinCodeAdapter.PinCodeItem("1", -1, PinCodeAdapter.PinCodeCommand.DIGIT_1),
                PinCodeAdapter.PinCodeItem("2", -1, PinCodeAdapter.PinCodeCommand.DIGIT_2),
                PinCodeAdapter.PinCodeItem("3", -1, PinCodeAdapter.PinCodeCommand.DIGIT_3),
                PinCodeAdapter.PinCodeItem("4", -1, PinCodeAdapter.PinCodeCommand.DIGIT_4),
                PinCodeAdapter.PinCodeItem("5", -1, PinCodeAdapter.PinCodeCommand.DIGIT_5),
                PinCodeAdapter.PinCodeItem("6", -1, PinCodeAdapter.PinCodeCommand.DIGIT_6),
                PinCodeAdapter.PinCodeItem("7", -1, PinCodeAdapter.PinCodeCommand.DIGIT_7),
                PinCodeAdapter.PinCodeItem("8", -1, PinCodeAdapter.PinCodeCommand.DIGIT_8),
                PinCodeAdapter.PinCodeItem("9", -1, PinCodeAdapter.PinCodeCommand.DIGIT_9),
                PinCodeAdapter.PinCodeItem("", R.drawable.fingerprint_icon, PinCodeAdapter.PinCodeCommand.FINGERPRINT, isBiometricEnabled),
                PinCodeAdapter.PinCodeItem("0", -1, PinCodeAdapter.PinCodeCommand.DIGIT_0),
                PinCodeAdapter.PinCodeItem("", R.drawable.backspace_icon, PinCodeAdapter.PinCodeCommand.REMOVE)
        )

        val adapter = PinCodeAdapter(this, list)
        // Digits append one character through the setter. REMOVE drops the last one, so "12"
        // becomes "1", and an empty PIN stays empty.
        adapter.onClicked = {
            when (it) {
                PinCodeAdapter.PinCodeCommand.DIGIT_1 -> currentPin += "1"
                PinCodeAdapter.PinCodeCommand.DIGIT_2 -> currentPin += "2"
                PinCodeAdapter.PinCodeCommand.DIGIT_3 -> currentPin += "3"
                PinCodeAdapter.PinCodeCommand.DIGIT_4 -> currentPin += "4"
                PinCodeAdapter.PinCodeCommand.DIGIT_5 -> currentPin += "5"
                PinCodeAdapter.PinCodeCommand.DIGIT_6 -> currentPin += "6"
                PinCodeAdapter.PinCodeCommand.DIGIT_7 -> currentPin += "7"
                PinCodeAdapter.PinCodeCommand.DIGIT_8 -> currentPin += "8"
                PinCodeAdapter.PinCodeCommand.DIGIT_9 -> currentPin += "9"
                PinCodeAdapter.PinCodeCommand.DIGIT_0 -> currentPin += "0"
                PinCodeAdapter.PinCodeCommand.REMOVE -> currentPin = currentPin.dropLast(1)
                PinCodeAdapter.PinCodeCommand.FINGERPRINT -> {
                    biometricPrompt.authenticate(promptInfo)
                }
                else -> {}
            }
        }

        findViewById<GridView>(R.id.grid_view).adapter = adapter
    }

    private fun setupBiometricCode() {
        val executor = ContextCompat.getMainExecutor(this)
        // Callbacks run on the main executor, so they can touch views directly.
        biometricPrompt = BiometricPrompt(this, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int,
                                                       errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // Errors and failed attempts only give a haptic tap and keep the lock
                        // screen; success alone finishes it.
                        findViewById<GridView>(R.id.grid_view).performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }

                    override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)

                        finish()
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        findViewById<GridView>(R.id.grid_view).performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                })

        // The builder requires negative button text here, since no device-credential fallback is
        // set.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.common_signin_button_text))
                .setNegativeButtonText(getString(R.string.common_buttons_cancel))
                .build()
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Sends the whole task back instead of finishing, so the lock stays in place when
                // the app returns.
                moveTaskToBack(true)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSwipedRight() {
        moveTaskToBack(true)
    }

    private fun validatePinCode() {
        // Both sides are compared as integers, so "0042" entered matches a stored "42" or "0042".
        if (currentPin.toInt() == AppSettings.getInstance(this).pinCode.toInt()) {
            finish()
        } else {
            // Clear the entered digits after a short delay on a wrong PIN
            Handler().postDelayed({
                // Going through the setter empties all circles; with length 0, no validation runs
                // again.
                currentPin = ""
            }, 400)
        }
    }

    override fun onBackPressed() {
        // Like the home button and a right swipe, back leaves this screen unfinished rather than
        // closing it.
        moveTaskToBack(true)
    }
}
