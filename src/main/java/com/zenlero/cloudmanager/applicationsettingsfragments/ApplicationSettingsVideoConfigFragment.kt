/*
 * A settings screen for video options: switches for preferring high quality, keeping the aspect
 * ratio and the fast wireless wizard, plus a cameras-per-screen count. onViewCreated loads each
 * control from the AppSettings singleton, and each row's click listener flips its switch, copies
 * the new state into AppSettings and calls save(). The cameras-per-screen row, and switching high
 * quality on, open modal dialogs. Each dialog registers itself with the parent SettingsFragment
 * through setCurrentDialog before it is shown and clears that reference when it is dismissed.
 */
package com.zenlero.cloudmanager.applicationsettingsfragments

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.zenlero.cloudmanager.MainActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SettingsFragment
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth

class ApplicationSettingsVideoConfigFragment: ApplicationSettingsAbstractFragment() {

    private val TAG = ApplicationSettingsVideoConfigFragment::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.application_settings_video_config_fragment, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Controls are filled and wired only when a context exists, but the listeners below call
        // context!! again when clicked.
        if (context!=null) {
            val favHighQuality = requireView().findViewById<SwitchCompat>(R.id.spinner_video_quality)

            favHighQuality.isChecked = AppSettings.getInstance(context!!).preferHighQuality

            val favRespectRatio = requireView().findViewById<SwitchCompat>(R.id.switch_aspect_ratio)

            favRespectRatio.isChecked = AppSettings.getInstance(context!!).respectRatio

            val advFastWireless = requireView().findViewById<SwitchCompat>(R.id.fast_wireless_connect)

            advFastWireless.isChecked = AppSettings.getInstance(context!!).fastWirelessWizard

            val camerasPerScreen = requireView().findViewById<TextView>(R.id.camera_per_screen)
            camerasPerScreen.text = AppSettings.getInstance(context!!).camerasPerScreen.toString()

            // Clicking anywhere on the row toggles the switch. The stored value is read back from
            // the switch after toggling, so AppSettings always matches what is displayed.
            requireView().findViewById<RelativeLayout>(R.id.fast_wireless_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.fast_wireless_connect).isChecked = !requireView().findViewById<SwitchCompat>(R.id.fast_wireless_connect).isChecked
                AppSettings.getInstance(context!!).fastWirelessWizard = requireView().findViewById<SwitchCompat>(R.id.fast_wireless_connect).isChecked
                AppSettings.getInstance(context!!).save()
            }

            // Only turning high quality on shows the aspect ratio dialog; turning it off just
            // stores false.
            requireView().findViewById<RelativeLayout>(R.id.quality_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.spinner_video_quality).isChecked = !requireView().findViewById<SwitchCompat>(R.id.spinner_video_quality).isChecked
                AppSettings.getInstance(context!!).preferHighQuality = requireView().findViewById<SwitchCompat>(R.id.spinner_video_quality).isChecked
                AppSettings.getInstance(context!!).save()
                if (requireView().findViewById<SwitchCompat>(R.id.spinner_video_quality).isChecked) {
                    showAspectRatioDialog()
                }
            }

            requireView().findViewById<RelativeLayout>(R.id.aspect_ratio_menu).setOnClickListener {
                requireView().findViewById<SwitchCompat>(R.id.switch_aspect_ratio).isChecked = !requireView().findViewById<SwitchCompat>(R.id.switch_aspect_ratio).isChecked
                AppSettings.getInstance(context!!).respectRatio = requireView().findViewById<SwitchCompat>(R.id.switch_aspect_ratio).isChecked
                AppSettings.getInstance(context!!).save()
            }

            requireView().findViewById<RelativeLayout>(R.id.camera_per_screen_menu).setOnClickListener {
                showChooseSplitterTypeDialog()
            }

        }
    }

    /**
     * Opens a radio-button picker for the number of cameras per screen, preselected from
     * AppSettings. Only the two buttons close the dialog, because cancel() is overridden to do
     * nothing and canceling on an outside touch is disabled.
     */
    fun showChooseSplitterTypeDialog() {
        val settingsFragment = parentFragment as SettingsFragment?

        val dialog = object : Dialog(activity!!) {
            override fun cancel() {
            }

            override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
                return false
            }
        }

        dialog.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.choose_splitter_type_dialog, null)

        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_button)

        val current = AppSettings.getInstance(context!!).camerasPerScreen

        // Maps the stored count to its radio option, for example 9 selects opt6. Any value outside
        // the listed counts, such as 3, falls back to opt3, which is 4 cameras.
        radioGroup.findViewById<RadioButton>(when (current) {
            1 -> R.id.opt1
            2 -> R.id.opt2
            4 -> R.id.opt3
            6 -> R.id.opt4
            8 -> R.id.opt5
            9 -> R.id.opt6
            12 -> R.id.opt7
            15 -> R.id.opt8
            16 -> R.id.opt9
            18 -> R.id.opt10
            24 -> R.id.opt11
            25 -> R.id.opt12
            36 -> R.id.opt13
            else -> R.id.opt3
        }).isChecked = true

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // Inverse of the mapping above. If no option is checked, checkedRadioButtonId is -1
            // and the count falls back to 4.
            val newV = when (radioGroup.checkedRadioButtonId) {
                R.id.opt1 -> 1
                R.id.opt2 -> 2
                R.id.opt3 -> 4
                R.id.opt4 -> 6
                R.id.opt5 -> 8
                R.id.opt6 -> 9
                R.id.opt7 -> 12
                R.id.opt8 -> 15
                R.id.opt9 -> 16
                R.id.opt10 -> 18
                R.id.opt11 -> 24
                R.id.opt12 -> 25
                R.id.opt13 -> 36
                else -> 4
            }
            AppSettings.getInstance(context!!).camerasPerScreen = newV
            AppSettings.getInstance(context!!).save()
            // Updates the row's label directly so it shows the new count without reloading the
            // screen.
            requireView().findViewById<TextView>(R.id.camera_per_screen).text = newV.toString()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }

        // Runs on every dismiss path, whether from the positive or the negative button, so the
        // parent's current-dialog reference is always cleared.
        dialog.setOnDismissListener {
            settingsFragment?.setCurrentDialog(null)
        }

        dialog.setContentView(view)
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        settingsFragment?.setCurrentDialog(dialog)
        dialog.show()

    }

    /**
     * Shows an informational dialog about aspect ratio that has a single confirm button and
     * changes no setting. Like the picker, it can only be closed through its button.
     */
    private fun showAspectRatioDialog() {
        val settingsFragment = parentFragment as SettingsFragment?

        val dialog = object : Dialog(activity!!) {
            override fun cancel() {
            }

            override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
                return false
            }
        }

        dialog.setCanceledOnTouchOutside(false)

        val view = layoutInflater.inflate(R.layout.aspect_ratio_dialog, null)

        view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setOnDismissListener {
            settingsFragment?.setCurrentDialog(null)
        }

        dialog.setContentView(view)
        settingsFragment?.setCurrentDialog(dialog)
        // Width is applied after the content is set and before show(). The cast requires the host
        // activity to be a MainActivity.
        setDialogWidth(activity as MainActivity, dialog)
        dialog.show()

    }

    override fun onNext(): Boolean { return false }

}
