/*
 * Collects the name and parent folder for a new cloud view in the third wizard step and writes
 * them into the hosting AddCloudViewActivity. Tapping the parent field opens
 * ChooseCloudParentActivity. Its result is looked up in the AppSettings device tree, stored as
 * currentFolder, and then shown in the field. onNext clears old errors, checkName validates the
 * name and stores it, and addView runs only after that succeeds. The keyboard opens on start and
 * closes on pause and before the picker is launched.
 */
package com.zenlero.cloudmanager.addviewfragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddCloudViewActivity
import com.zenlero.cloudmanager.ChooseCloudParentActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard

class AddCloudViewNameAndParentStep3 : AddCloudViewAbstactFragment() {

    private val TAG = AddCloudViewNameAndParentStep3::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_cloud_view_step3_name_and_parent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Resets errors and the error icon so a recreated view does not show marks from an earlier
        // validation.
        requireView().findViewById<TextInputLayout>(R.id.parent_block).error = null
        requireView().findViewById<TextInputLayout>(R.id.name_block).error = null
        requireView().findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        val activity = (activity as AddCloudViewActivity)

        // Setting null text leaves the field empty when no folder has been chosen yet.
        requireView().findViewById<AppCompatEditText>(R.id.parent_text).setText(
            activity.currentFolder?.fullName())

        // Acts only on ACTION_UP and consumes it, so the field works like a button and never takes
        // typing. Other events return false and pass through.
        requireView().findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                hideKeyboard()

                val intent = Intent(activity, ChooseCloudParentActivity::class.java)
                // The folder travels as a serializable extra under the same key that
                // onActivityResult reads back.
                intent.putExtra("current_folder_name", activity.currentFolder)
                startActivityForResult(intent, 1)

                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
    }


    override fun onNext(): Boolean {
        if (activity is AddCloudViewActivity) {
            val activity = (activity as AddCloudViewActivity)
            requireView().findViewById<TextInputLayout>(R.id.parent_block).error = null
            requireView().findViewById<TextInputLayout>(R.id.name_block).error = null
            requireView().findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            // addView runs only when checkName returns true. The type check makes the whole step
            // do nothing if the host is another activity.
            if (checkName(activity.currentFolder)) {
                activity.addView()
            }
        }
        return false
    }

    override fun onStart() {
        val editText = requireView().findViewById<AppCompatEditText>(R.id.name_text)
        editText.requestFocus()
        // Focus is requested on every start, but the keyboard opens only if the fragment is
        // already visible.
        if (this.isVisible) {
            showKeyboard()
        }

        super.onStart()
    }

    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    /**
     * Returns false when no activity is attached. The folder is checked before the name, so a null
     * folder marks only the parent field, even if the name is empty. Example: folder set and name
     * "" gives false, with the message and error icon on the name. Folder set and name "A" stores
     * "A" in activity.name and returns true.
     */
    fun checkName(folder: TreeItem?) : Boolean {
        val activity = activity as AddCloudViewActivity? ?: return false
        val name = requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        return folder?.let {
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.name_block).error =
                    getString(R.string.devices_add_device_errors_empty_field)
                requireView().findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity,
                    R.drawable.error_icon), null)

                return false
            }
            activity.name = name
            return true
        } ?: run {
            requireView().findViewById<TextInputLayout>(R.id.parent_block).error =
                "Select parent"
            return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 3 changes anything; any other result leaves currentFolder and the field
        // as they were.
        if (resultCode == 3) {
            val activity = activity as AddCloudViewActivity? ?: return
            // The returned item is resolved through findChild on the device tree. That result,
            // which may be null, becomes currentFolder.
            val currentFolderName = data?.getSerializableExtra("current_folder_name") as TreeItem?

            activity.currentFolder = AppSettings.getInstance(activity).deviceTree?.findChild(currentFolderName!!)

            // Refreshes the parent field with the newly chosen folder's full name.
            activity.runOnUiThread {
                requireView().findViewById<androidx.appcompat.widget.AppCompatEditText>(R.id.parent_text).
                        setText(activity.currentFolder?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
