/*
 * The last wizard step: the user types a device name and picks a parent folder. Tapping the parent
 * field opens ChooseParentActivity with the current folder. A result with code 3 is resolved
 * against the app's device tree and stored as the activity's currentFolder. onNext validates the
 * name and folder, writes them into the device and calls addDevice, but only when the host is an
 * AddDeviceActivity.
 */
package com.zenlero.cloudmanager.adddevicefragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddDeviceActivity
import com.zenlero.cloudmanager.AddDeviceActivityAbstract
import com.zenlero.cloudmanager.ChooseParentActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard

import java.io.Serializable

class AddDeviceNameStep3 : AddDeviceAbstactFragment() {

    private val TAG = AddDeviceAddressStep1::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_device_step3_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears errors and the error icon that may remain from an earlier visit to this step.
        view.findViewById<TextInputLayout>(R.id.parent_block).error = null
        view.findViewById<TextInputLayout>(R.id.name_block).error = null
        view.findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        val activity = (activity!! as AddDeviceActivityAbstract)
        view.findViewById<AppCompatEditText>(R.id.parent_text).setText(activity.currentFolder?.fullName())
        // The field opens the chooser when the finger lifts and consumes only that event; other
        // touch events return false and are handled normally.
        view.findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener {  _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                hideKeyboard()
                val intent = Intent(activity, ChooseParentActivity::class.java)
                intent.putExtra("current_folder_name", activity.currentFolder as Serializable?)
                // onActivityResult checks only the result code, not this request code.
                startActivityForResult(intent, 1)
                true
            } else {
                false
            }
        }
    }

    /**
     * Always returns false; finishing is left to the activity's addDevice after a successful
     * check.
     */
    override fun onNext(): Boolean {
        if (activity is AddDeviceActivity) {
            (activity as AddDeviceActivity?)?.apply {
                view!!.findViewById<TextInputLayout>(R.id.parent_block).error = null
                view!!.findViewById<TextInputLayout>(R.id.name_block).error = null
                view!!.findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                if (checkName(dev!!, currentFolder))
                    addDevice()
            }
        }
        return false
    }

    override fun onStart() {
        view!!.findViewById<AppCompatEditText>(R.id.name_text).requestFocus()
        showKeyboard()
        super.onStart()
    }

    /**
     * The folder is checked before the name, so with no folder and an empty name only the parent
     * error shows. For example, name "Gate" with folder F sets dev.name to "Gate" and dev.parent
     * to F and returns true. Nothing is written to dev when it returns false.
     */
    fun checkName(dev: DeviceItem, folder: TreeItem?): Boolean {
        val name = view!!.findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        if (folder == null) {
            // folder null
            view!!.findViewById<TextInputLayout>(R.id.parent_block).error = "Select parent"
            return false
        }
        if (name.isEmpty()) {
            // empty name
            view!!.findViewById<TextInputLayout>(R.id.name_block).error = getString(R.string.devices_add_device_errors_empty_field)
            view!!.findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity!!, R.drawable.error_icon), null)
            return false
        }
        dev.name = name
        dev.parent = folder
        return true
    }

    /**
     * Result code 3 means a folder was chosen; other codes leave currentFolder as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            3 -> {
                if (activity is AddDeviceActivityAbstract) {
                    val activity = (activity!! as AddDeviceActivityAbstract)
                    var new = data?.getSerializableExtra("current_folder_name") as TreeItem?
                    new = AppSettings.getInstance(activity).deviceTree?.findChild(new!!)
                    activity.currentFolder = new
                    activity.runOnUiThread { view!!.findViewById<AppCompatEditText>(R.id.parent_text).setText(activity.currentFolder?.fullName()) }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
