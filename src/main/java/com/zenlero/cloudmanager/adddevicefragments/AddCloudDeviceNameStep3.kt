/*
 * Handles the last step of adding a device, which takes the device name and its parent folder. The
 * parent field is not typed into: releasing a touch on it, or pressing Enter or D-pad center,
 * opens ChooseCloudParentActivity with request code 1 and passes the current folder.
 * onActivityResult treats result code 3 as a chosen folder, stores it as the host's currentFolder
 * and shows its fullName. onNext clears old errors, then runs checkName, which writes the name and
 * parent into the host's device on success; onNext then calls addDevice.
 */
package com.zenlero.cloudmanager.adddevicefragments

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddCloudDeviceActivity
import com.zenlero.cloudmanager.AddDeviceActivityAbstract
import com.zenlero.cloudmanager.ChooseCloudParentActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard
import java.io.Serializable

class AddCloudDeviceNameStep3 : AddDeviceAbstactFragment() {
    private val TAG = AddDeviceAddressStep1::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.add_cloud_device_step3_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextInputLayout>(R.id.parent_block).error = null
        requireView().findViewById<TextInputLayout>(R.id.name_block).error = null
        requireView().findViewById<AppCompatEditText>(R.id.name_text)
            ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        val adaa = (activity as AddDeviceActivityAbstract)
        // Shows the folder already held by the host; the field is left blank when currentFolder is
        // null.
        requireView().findViewById<AppCompatEditText>(R.id.parent_text).setText(adaa.currentFolder?.fullName())
        requireView().findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener{_: View?, event: MotionEvent ->
            var res = false
            if (event.action == MotionEvent.ACTION_UP) {
                res = true
                hideKeyboard()
                val newFolderintent = Intent(adaa, ChooseCloudParentActivity::class.java)
                newFolderintent.putExtra("current_folder_name", adaa.currentFolder as Serializable?)
                // request code 1: choose parent folder
                startActivityForResult(newFolderintent, 1)
            }
            res
        }

        // Returns false even after opening the chooser, so the key event still reaches the field's
        // default handling.
        requireView().findViewById<AppCompatEditText>(R.id.parent_text).setOnKeyListener{ _: View?, _: Int, event: KeyEvent? ->
            val keyCode = event?.keyCode
            if(event?.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                hideKeyboard()
                val newFolderintent = Intent(adaa, ChooseCloudParentActivity::class.java)
                newFolderintent.putExtra("current_folder_name", adaa.currentFolder as Serializable?)
                startActivityForResult(newFolderintent, 1)
            }
            false
        }
    }

    /**
     * Returns false in every case, so this step never reports itself done through onNext; the
     * device is added through activity.addDevice when checkName passes. Errors are cleared first
     * so a corrected field does not keep an old message.
     */
    override fun onNext(): Boolean {
        if (activity is AddCloudDeviceActivity) {
            val activity = (activity as AddCloudDeviceActivity)
            requireView().findViewById<TextInputLayout>(R.id.parent_block).error = null
            requireView().findViewById<TextInputLayout>(R.id.name_block).error = null
            requireView().findViewById<AppCompatEditText>(R.id.name_text)
                ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            if (checkName(activity.dev, activity.currentFolder)) {
                activity.addDevice()
            }
        }
        return false
    }

    override fun onStart() {
        requireView().findViewById<AppCompatEditText>(R.id.name_text)
            .requestFocus()
        showKeyboard()
        super.onStart()
    }


    /**
     * Checks the folder first: a null folder sets the parent error and returns false without
     * looking at the name. The name is not trimmed, so only a truly empty string fails and
     * whitespace-only names pass. On success it mutates dev, setting its name and parent.
     */
    fun checkName(dev: DeviceItem, folder: TreeItem?): Boolean {
        val nameToCheck =
            requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        if (folder != null) {
            if (nameToCheck.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.name_block).error =
                    getString(R.string.devices_add_device_errors_empty_field)
                requireView().findViewById<AppCompatEditText>(R.id.name_text)
                    ?.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(activity!!, R.drawable.error_icon), null
                    )
                return false
            } else {
                dev.name = nameToCheck
                dev.parent = folder
                return true
            }
        } else {
            requireView().findViewById<TextInputLayout>(R.id.parent_block).error = "Select parent"
            return false
        }
    }

    /**
     * requestCode is not checked, so any result with code 3 is taken as a folder choice. The
     * folder is read back under the same extra key that was used to send it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result code 3: a parent folder was chosen
        if (resultCode == 3) {
            if (activity is AddDeviceActivityAbstract) {
                val activity = (activity as AddDeviceActivityAbstract)
                activity.currentFolder = data?.getSerializableExtra("current_folder_name") as TreeItem?
                activity.runOnUiThread {
                    requireView().findViewById<AppCompatEditText>(R.id.parent_text)
                        .setText(activity.currentFolder?.fullName())
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
