/*
 * Collects a numeric pin of up to eight digits from an on-screen keypad and returns it to the
 * calling activity. A PinCodeAdapter built from twelve keypad items reports each press as a
 * PinCodeCommand. The click handler appends or removes digits on currentPin, whose setter caps the
 * length, updates the indicator circles and submits once eight digits are reached. The save key
 * submits a shorter pin. Cancel, the home button and a right swipe finish without setting a
 * result. onCreate must assign circles before currentPin changes, because the setter indexes into
 * that list.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zenlero.cloudmanager.adapters.PinCodeAdapter
import com.zenlero.cloudmanager.adapters.PinCodeAdapter.PinCodeCommand
import com.zenlero.cloudmanager.adapters.PinCodeAdapter.PinCodeItem
import com.zenlero.cloudmanager.utils.hideKeyboard

class AskUserPincodeActivity : SwipeRightActivity() {
    private val TAG = AskUserPincodeActivity::class.qualifiedName
    private val maxPincodeLength = 8


    // Keeps the pin within the maximum length, shows one circle per entered digit
    // and returns the pin as soon as it is complete.
    private var currentPin: String = ""
        private set(value) {
            field = value
            // Example: a nine-character value is cut by substring(0, 8) to its first eight
            // characters, so the circle loops below never index past circles.
            if (field.length > maxPincodeLength) {
                field = field.substring(0, maxPincodeLength);
            }

            for (i in currentPin.indices) {
                circles[i].visibility = View.VISIBLE;
            }
            // With three digits entered, circles 0 to 2 are shown by the loop above and circles 3
            // to 7 are hidden here, so a backspace also hides the circle it freed.
            for (i in currentPin.length..< circles.size) {
                circles[i].visibility = View.GONE;
            }

            // Reaching the limit submits immediately, so the eighth digit acts as an implicit
            // save.
            if (currentPin.length == maxPincodeLength) {
                pinSelected()
            }
        }

    private lateinit var circles: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_user_pincode)

        circles = listOf(
            findViewById<AppCompatImageView>(R.id.circle_1),
            findViewById<AppCompatImageView>(R.id.circle_2),
            findViewById<AppCompatImageView>(R.id.circle_3),
            findViewById<AppCompatImageView>(R.id.circle_4),
            findViewById<AppCompatImageView>(R.id.circle_5),
            findViewById<AppCompatImageView>(R.id.circle_6),
            findViewById<AppCompatImageView>(R.id.circle_7),
            findViewById<AppCompatImageView>(R.id.circle_8),
        )
        // The setter does not run for the initial empty value, so the circles are hidden here to
        // match it.
        for (circle in circles) {
            circle.visibility = View.GONE;
        }

        initGridView()

        findViewById<AppCompatTextView>(R.id.cancel_button).setOnClickListener {
            finish()
        }

    }

    private fun initGridView() {
        // Digit items carry their label as text. The backspace and submit items carry an empty
        // label and a drawable instead.
        val items: List<PinCodeItem> = listOf(
            PinCodeItem("1",-1, PinCodeCommand.DIGIT_1),
            PinCodeItem("2",-1, PinCodeCommand.DIGIT_2),
            PinCodeItem("3",-1, PinCodeCommand.DIGIT_3),
            PinCodeItem("4",-1, PinCodeCommand.DIGIT_4),
            PinCodeItem("5",-1, PinCodeCommand.DIGIT_5),
            PinCodeItem("6",-1, PinCodeCommand.DIGIT_6),
            PinCodeItem("7",-1, PinCodeCommand.DIGIT_7),
            PinCodeItem("8",-1, PinCodeCommand.DIGIT_8),
            PinCodeItem("9",-1, PinCodeCommand.DIGIT_9),
            PinCodeItem("",R.drawable.backspace_icon, PinCodeCommand.REMOVE),
            PinCodeItem("0",-1, PinCodeCommand.DIGIT_0),
            PinCodeItem("",R.drawable.circle_arrow_right, PinCodeCommand.SAVE),
        )


        val pinCodeAdapter = PinCodeAdapter(this,items)

        pinCodeAdapter.onClicked = {
            when(it) {
                PinCodeCommand.DIGIT_0 -> {
                    currentPin += "0"
                }
                PinCodeCommand.DIGIT_1 -> {
                    currentPin += "1"
                }
                PinCodeCommand.DIGIT_2 -> {
                    currentPin += "2"
                }
                PinCodeCommand.DIGIT_3 -> {
                    currentPin += "3"
                }
                PinCodeCommand.DIGIT_4 -> {
                    currentPin += "4"
                }
                PinCodeCommand.DIGIT_5 -> {
                    currentPin += "5"
                }
                PinCodeCommand.DIGIT_6 -> {
                    currentPin += "6"
                }
                PinCodeCommand.DIGIT_7 -> {
                    currentPin += "7"
                }
                PinCodeCommand.DIGIT_8 -> {
                    currentPin += "8"
                }
                PinCodeCommand.DIGIT_9 -> {
                    currentPin += "9"
                }
                // Submits whatever has been entered so far, including an empty or partial pin.
                PinCodeCommand.SAVE -> {
                    pinSelected()
                }
                PinCodeCommand.REMOVE -> {
                    // dropLast on an empty string returns an empty string, so backspace with no
                    // digits leaves the pin empty.
                    currentPin = currentPin.dropLast(1);
                }
                else -> {
                }
            }
        }

        val gridView: GridView = findViewById<GridView>(R.id.grid_view)
        gridView.adapter = pinCodeAdapter
    }

    fun closeActivity() {
        // The soft keyboard is hidden before finishing on the home-button and swipe paths.
        hideKeyboard(this)

        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Swiping right behaves like the home button and returns no pin.
     */
    override fun onSwipedRight() {
        closeActivity()
    }

    private fun pinSelected() {
        val returnIntent = Intent()
        // The caller must read the pin with this exact extra key.
        returnIntent.putExtra("pincode_intent_name", currentPin)
        // The result code is 36 rather than RESULT_OK, so the caller must compare against this
        // same value to accept the pin.
        setResult(36, returnIntent)
        finish()
    }
}
