/*
 * Runs the security settings screen: a pin-code row opens a bottom sheet with a custom keypad, and
 * a biometric switch can be used only while a pin is set. Keypad taps go through PinCodeAdapter
 * into currentPin, whose setter mirrors the digits into the sheet's text field and, at four
 * characters, runs resetAction when a pin exists or saveAction when a new one is being set. A new
 * pin needs two matching entries, tracked by repeatPinState and prevPin, and removing a pin needs
 * the stored one. Values are kept in AppSettings, and after each save the switches and the
 * keypad's last key are refreshed. initBottomSheet must run before initGrid and setListMode,
 * because each uses views or the adapter that the step before creates.
 */
package com.zenlero.cloudmanager.applicationsettingsfragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudmanager.LoginActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.PinCodeAdapter
import com.zenlero.cloudmanager.adapters.PinCodeAdapter.PinCodeCommand
import com.zenlero.cloudmanager.adapters.PinCodeAdapter.PinCodeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.BiometricErrorReason
import com.zenlero.cloudmanager.utils.biometricCheck
import com.zenlero.cloudmanager.utils.setDialogWidth

class ApplicationSettingsSecurityFragment : ApplicationSettingsAbstractFragment() {
    private lateinit var pincodeTextView: AppCompatEditText
    private lateinit var gridView: GridView
    private lateinit var pinCodeAdapter: PinCodeAdapter
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var titleTextView: AppCompatTextView
    /**
     * True while the sheet waits for the second entry of a new pin; saveAction reads and flips it.
     */
    private var repeatPinState = false
    /**
     * The account prompt that is showing, if any, kept so onDestroyView can dismiss it; its
     * dismiss listener sets it back to null.
     */
    private var currentDialog: Dialog? = null
    private val TAG = ApplicationSettingsSecurityFragment::class.qualifiedName

    /**
     * Eleven shared keys in display order: digits 1–9, then backspace, then 0. setListMode adds a
     * twelfth action key. Digit keys pass -1 where the backspace key passes a drawable.
     */
    private var buttonsList: List<PinCodeAdapter.PinCodeItem> =
        listOf(
            PinCodeItem("1", -1, PinCodeCommand.DIGIT_1),
            PinCodeItem("2", -1, PinCodeCommand.DIGIT_2),
            PinCodeItem("3", -1, PinCodeCommand.DIGIT_3),
            PinCodeItem("4", -1, PinCodeCommand.DIGIT_4),
            PinCodeItem("5", -1, PinCodeCommand.DIGIT_5),
            PinCodeItem("6", -1, PinCodeCommand.DIGIT_6),
            PinCodeItem("7", -1, PinCodeCommand.DIGIT_7),
            PinCodeItem("8", -1, PinCodeCommand.DIGIT_8),
            PinCodeItem("9", -1, PinCodeCommand.DIGIT_9),
            PinCodeItem("", R.drawable.backspace_outlined, PinCodeCommand.REMOVE),
            PinCodeItem("0", -1, PinCodeCommand.DIGIT_0)
        )

    /**
     * Final key while a pin exists; it runs resetAction.
     */
    private val trashButton =
        PinCodeItem("", R.drawable.circle_trash, PinCodeCommand.RESET)
    /**
     * Final key while no pin exists; it runs saveAction.
     */
    private val arrowRightButton =
        PinCodeItem("", R.drawable.circle_arrow_right, PinCodeCommand.SAVE)
    /**
     * First entry of a new pin, compared with the second entry in saveAction.
     */
    private var prevPin: String = ""

    // Keeps at most four digits; a complete pin either resets or saves the pin code.
    private var currentPin: String = ""
        set(value) {
            field = value
            // The getter returns field, so this checks the value just stored; "12345" becomes
            // "1234".
            if (currentPin.length > 4) {
                field = value.substring(0, 4)
            }
            pincodeTextView.setText(field)
            pincodeTextView.setSelection(field.length)
            // This tests the incoming value, not the trimmed one, so only a value of exactly four
            // characters starts an action. The action then sets currentPin to "" again, which runs
            // this setter once more, and a length of zero starts nothing.
            if (value.length == 4) {
                if (requireView().findViewById<SwitchCompat>(R.id.pincode).isChecked) {
                    resetAction()
                } else {
                    saveAction()
                }
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.application_settings_security_fragment,
            container,
            false
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.apply {
            val appSettings = AppSettings.getInstance(this)
            // The switch shows whether a pin is stored; it is not bound to the setting, so the
            // code below sets it by hand after each change.
            requireView().findViewById<SwitchCompat>(R.id.pincode).isChecked =
                appSettings.pinCode.isNotEmpty()
            // On devices without biometric support, the row is hidden and the stored flag is
            // forced off, so it cannot stay on from before.
            if (biometricCheck(this@apply) != BiometricErrorReason.SUPPORTED) {
                requireView().findViewById<RelativeLayout>(R.id.biometric_menu).visibility =
                    View.GONE
                appSettings.isBiometricEnabled = false
            } else {
                requireView().findViewById<RelativeLayout>(R.id.biometric_menu).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<RelativeLayout>(R.id.pincode_menu)
                .setOnClickListener {
                    // With no accounts this shows the create-account prompt, and the sheet does
                    // not open.
                    if (checkAtLeastOneAccoutExists()) {
                        repeatPinState = false
                        // Starts each opening with an empty field and on the first prompt,
                        // clearing anything typed before.
                        currentPin = ""
                        titleTextView.setText(R.string.app_settings_security_use_pin_code_enter_pin)
                        bottomSheetDialog.show()
                        pincodeTextView.requestFocus()
                    }
                }

            // Biometrics depend on a pin: with the pin switch off, the biometric switch is
            // disabled and shown unchecked, even if the stored flag is true.
            requireView().findViewById<SwitchCompat>(R.id.biometric).isEnabled =
                requireView().findViewById<SwitchCompat>(R.id.pincode).isChecked
            requireView().findViewById<SwitchCompat>(R.id.biometric).isChecked =
                requireView().findViewById<SwitchCompat>(R.id.pincode).isChecked && appSettings.isBiometricEnabled
            requireView().findViewById<RelativeLayout>(R.id.biometric_menu).setOnClickListener {
                val biometric = requireView().findViewById<SwitchCompat>(R.id.biometric)
                // A disabled switch ignores taps on the row, so the flag can change only while a
                // pin is set.
                if (biometric.isEnabled) {
                    biometric.isChecked = !biometric.isChecked
                    appSettings.isBiometricEnabled =
                        requireView().findViewById<SwitchCompat>(R.id.biometric).isChecked
                }
            }
            // This order is required: initBottomSheet assigns gridView, initGrid uses it to build
            // pinCodeAdapter, and setListMode needs that adapter.
            initBottomSheet(this@apply)
            initGrid(this@apply)
            // No pin gives the save arrow; an existing pin gives the trash key.
            setListMode(!requireView().findViewById<SwitchCompat>(R.id.pincode).isChecked)
        }
    }

    override fun onDestroyView() {
        // onViewCreated skips setup when context is null, so the sheet may never have been
        // created.
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
        // Dismisses the dialogs so they do not stay on screen after the fragment's view is gone.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroyView()
    }

    override fun onNext(): Boolean {
        return false
    }

    private fun initBottomSheet(ctx: Context) {
        val bottomSheetView: View = layoutInflater.inflate(R.layout.pincode_bottom_sheet, null)

        gridView = bottomSheetView.findViewById(com.zenlero.pro.R.id.grid_view)
        pincodeTextView = bottomSheetView.findViewById(R.id.pincode_text)
        titleTextView = bottomSheetView.findViewById(R.id.title)
        // Returning true consumes every touch, so tapping the field never reaches the text field's
        // own handling; digits come only from the grid.
        pincodeTextView.setOnTouchListener { _, _ ->
            true
        }
        bottomSheetDialog = BottomSheetDialog(ctx)
        // Back and D-pad left hide the sheet, and every key is then passed on to the dialog's
        // onKeyDown. A null event counts as handled.
        bottomSheetDialog.setOnKeyListener { _, keyCode, event ->
            if (event != null) {
                Log.e(TAG, "CODE ${event.keyCode}")
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        bottomSheetDialog.hide()
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        bottomSheetDialog.hide()
                    }
                }
                bottomSheetDialog.onKeyDown(keyCode, event)
            } else {
                true
            }
        }
        bottomSheetDialog.setContentView(bottomSheetView)

        bottomSheetDialog.apply {
            // Opens the sheet fully expanded, with no collapsed stop, so the whole keypad shows
            // and a swipe down hides it.
            setOnShowListener { dialog ->
                val bottomSheet =
                    (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
                BottomSheetBehavior.from(bottomSheet).isHideable = true
            }
        }

    }

    private fun setListMode(newPin: Boolean) {
        if (newPin) {
            // Both branches add one key to the eleven shared ones, so the grid always has twelve
            // keys.
            pinCodeAdapter.setList(buttonsList + arrowRightButton)
        } else {
            pinCodeAdapter.setList(buttonsList + trashButton)
        }
    }

    private fun initGrid(ctx: Context) {

        pinCodeAdapter =
            PinCodeAdapter(ctx, buttonsList).apply {
                // Digits are appended through the currentPin setter, so the four-digit limit and
                // the automatic save or reset happen here too.
                onClicked = {
                    when (it) {
                        PinCodeCommand.DIGIT_1 -> currentPin += "1"
                        PinCodeCommand.DIGIT_2 -> currentPin += "2"
                        PinCodeCommand.DIGIT_3 -> currentPin += "3"
                        PinCodeCommand.DIGIT_4 -> currentPin += "4"
                        PinCodeCommand.DIGIT_5 -> currentPin += "5"
                        PinCodeCommand.DIGIT_6 -> currentPin += "6"
                        PinCodeCommand.DIGIT_7 -> currentPin += "7"
                        PinCodeCommand.DIGIT_8 -> currentPin += "8"
                        PinCodeCommand.DIGIT_9 -> currentPin += "9"
                        PinCodeCommand.DIGIT_0 -> currentPin += "0"
                        PinCodeCommand.REMOVE -> {
                            // dropLast on an empty pin returns "", so backspace on an empty field
                            // does nothing.
                            currentPin = currentPin.dropLast(1)
                        }

                        // The arrow key runs saveAction with whatever has been typed, so an entry
                        // shorter than four digits, such as "12", can also be entered twice and
                        // saved.
                        PinCodeCommand.SAVE -> saveAction()
                        PinCodeCommand.RESET -> resetAction()
                        else -> {}
                    }

                }
            }
        gridView.adapter = pinCodeAdapter

    }


    private fun checkPin(pincodeText: String): Boolean {
        // Returns false when the fragment is not attached to an activity.
        return activity?.let {
            val settings = AppSettings.getInstance(it)
            settings.pinCode == pincodeText
        } ?: false
    }

    private fun savePinCode(pincodeText: String) {
        // The views are looked up through the activity, and nothing happens when the fragment is
        // detached.
        activity?.let {
            val settings = AppSettings.getInstance(it)
            settings.pinCode = pincodeText
            // This reads the switch before it is updated below: setting a new pin (switch still
            // off) clears the biometric flag. Removing a pin leaves the flag stored but shows
            // biometrics as unchecked and disabled.
            if (!it.findViewById<SwitchCompat>(R.id.pincode).isChecked) {
                settings.isBiometricEnabled = false
            }
            // An empty pincodeText, as resetAction passes, removes the pin and turns the switch
            // off; "1234" turns it on.
            it.findViewById<SwitchCompat>(R.id.pincode).isChecked = pincodeText.isNotEmpty()

            it.findViewById<SwitchCompat>(R.id.biometric).isEnabled =
                it.findViewById<SwitchCompat>(R.id.pincode).isChecked
            it.findViewById<SwitchCompat>(R.id.biometric).isChecked =
                it.findViewById<SwitchCompat>(R.id.pincode).isChecked && settings.isBiometricEnabled

            bottomSheetDialog.hide()
            // Changes the final key to match the new state, for example from arrow to trash after
            // a pin is set.
            setListMode(!it.findViewById<SwitchCompat>(R.id.pincode).isChecked)
        }
    }

    private fun checkAtLeastOneAccoutExists(): Boolean {
        activity?.let {
            val settings = AppSettings.getInstance(it)
            if (settings.accounts.isEmpty()) {
                askUserCreateAccount()
                return false
            } else {
                return true
            }
        }
        // Also returns false when no activity is attached, so the sheet will not open.
        return false
    }

    private fun askUserCreateAccount() {
        activity?.apply {
            val messageDialog = Dialog(this)
            val dialogView =
                this@ApplicationSettingsSecurityFragment.layoutInflater.inflate(R.layout.require_accout_dialog, null)
            val messageText = dialogView.findViewById<TextView>(R.id.message)
            messageText.setText(R.string.app_settings_security_use_pin_code_warning)
            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                .setOnClickListener {
                    messageDialog.dismiss()
                    // Request code 1 for the login screen; this fragment does not handle its
                    // result.
                    this@ApplicationSettingsSecurityFragment.startActivityForResult(
                        Intent(this, LoginActivity::class.java),
                        1
                    )
                }
            dialogView.findViewById<View>(R.id.negative_btn)
                .setOnClickListener {
                    messageDialog.dismiss()
                }
            messageDialog.setContentView(dialogView)
            messageDialog.setOnDismissListener {
                currentDialog = null
            }
            // Sets the dialog width through setDialogWidth.
            setDialogWidth(this@apply, messageDialog)
            messageDialog.show()
            currentDialog = messageDialog
        }
    }


    /**
     * First entry: stores it in prevPin and asks again. Second entry: saves on a match; otherwise
     * both entries are cleared and the first prompt returns. Example: 1234 then 1234 saves "1234";
     * 1234 then 1243 starts over.
     */
    private fun saveAction() {

        if (repeatPinState) {
            if (prevPin == currentPin) {
                savePinCode(currentPin)
            } else {
                repeatPinState = false
                prevPin = ""
                currentPin = ""
                titleTextView.setText(R.string.app_settings_security_use_pin_code_enter_pin)
            }
        } else {
            repeatPinState = true
            prevPin = currentPin
            currentPin = ""
            titleTextView.setText(R.string.app_settings_security_use_pin_code_enter_pin_again)

        }

    }

    /**
     * Removes the pin only if the entry matches the stored one. The pin is cleared before
     * savePinCode, so an empty pin is stored; a wrong entry only clears the field.
     */
    private fun resetAction() {
        if (checkPin(currentPin)) {
            currentPin = ""
            savePinCode(currentPin)
        } else {
            currentPin = ""
        }

    }
}
