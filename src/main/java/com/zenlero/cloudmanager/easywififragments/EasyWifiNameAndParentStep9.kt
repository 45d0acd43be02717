/*
 * Final wizard step: the user names the new device and picks its parent folder, and Next writes
 * both into the host activity's device and calls addDevice. The activity's currentFolder is the
 * shared state. It fills the parent field when the view is created, is passed to the folder
 * picker, and is replaced when the picker returns result code 3. Tapping the parent field opens a
 * cloud or a local picker, chosen by the activity's isCloud flag.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.ChooseCloudParentActivity
import com.zenlero.cloudmanager.ChooseParentActivity
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import java.io.Serializable

class EasyWifiNameAndParentStep9 : EasyWifiAbstractFragment(){
    private val TAG: String? = EasyWifiNameAndParentStep9::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.easywifi_name_and_parent_step9, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val step = this
        // Clears errors left from an earlier visit, so re-entering the step starts with no stale
        // messages or error icon.
        requireView().findViewById<TextInputLayout>(R.id.parent_block).error = null;
        requireView().findViewById<TextInputLayout>(R.id.name_block).error = null;
        requireView().findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        if (getActivity() != null) {
            val activity = getActivity() as EasyWifiAddDeviceActivity

            val currentFolder = activity.currentFolder

            // A null folder leaves the field empty, and onNext later reports the missing parent.
            requireView().findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder?.fullName())
            // Tapping the parent field opens the folder picker (cloud or local tree)
            requireView().findViewById<AppCompatEditText>(R.id.parent_text)
                .setOnTouchListener {
                        view, motionEvent ->
                        if (motionEvent.action == MotionEvent.ACTION_UP) {
                            // Both pickers get the current folder under "current_folder_name" and
                            // request code 1, and their answer comes back through
                            // onActivityResult.
                            if (activity.isCloud) {
                                val listIntent =
                                    Intent(step.context, ChooseCloudParentActivity::class.java)
                                listIntent.putExtra("current_folder_name", activity.currentFolder as Serializable?)
                                step.startActivityForResult(listIntent, 1)
                            } else {
                                val listIntent =
                                    Intent(step.context, ChooseParentActivity::class.java)
                                listIntent.putExtra("current_folder_name", activity.currentFolder as Serializable?)
                                step.startActivityForResult(listIntent, 1)
                            }
                        }
                        // The listener returns the result of performClick, which tells the view
                        // whether the touch was consumed.
                        view.performClick()
                }
        }
    }
    override fun onStart() {
        super.onStart()
        // The nullable cast lets onStart run without throwing when the fragment has no activity.
        val activity = getActivity() as EasyWifiAddDeviceActivity?
        activity?.nextEnabled = true
        activity?.showBottomCardView(true)
    }
    override fun onNext(): Boolean {
        super.onNext()
        if (getActivity() != null) {
            val activity = getActivity() as EasyWifiAddDeviceActivity
            val inputName = requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString()
            // The parent is checked first: with no folder, only the parent error is shown and the
            // name is not validated.
            if (activity.currentFolder != null) {
                // An empty name gets both the error text and a trailing error icon.
                // Whitespace-only text counts as filled.
                if (inputName.isEmpty()) {
                    requireView().findViewById<TextInputLayout>(R.id.name_block).error =
                        getString(R.string.devices_add_device_errors_empty_field)
                    requireView().findViewById<AppCompatEditText>(R.id.name_text)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, ContextCompat.getDrawable(
                                activity,
                                R.drawable.error_icon
                            ), null
                        )
                    // Returning false keeps the wizard on this step so the user can correct the
                    // name.
                    return false
                }
                val dev = activity.dev
                dev.name = requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString()
                dev.parent = activity.currentFolder

                // The device is submitted from here, yet this method still returns false, so any
                // further move through the wizard is left to the activity.
                activity.addDevice()
            } else requireView().findViewById<TextInputLayout>(R.id.parent_block).error =
                "Select parent"
        }
        // Every path returns false, including a detached fragment.
        return false
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 3 changes the folder. Other codes, including a cancelled picker, leave
        // the selection as it was, and requestCode is not checked.
        if (resultCode == 3) {
            val activity = getActivity() as EasyWifiAddDeviceActivity
            val selectedFolder = data?.getSerializableExtra("current_folder_name") as TreeItem?
            activity.currentFolder = AppSettings.getInstance(activity).deviceTree?.findChild(selectedFolder!!)
            val step = this

            // The field update is posted to the UI thread and redisplays the folder just stored on
            // the activity.
            activity.runOnUiThread {
                step.requireView().findViewById<AppCompatEditText>(R.id.parent_text)
                    ?.setText(activity.currentFolder?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
