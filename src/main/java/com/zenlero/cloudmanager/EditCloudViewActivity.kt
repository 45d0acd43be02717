package com.zenlero.cloudmanager

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.app.Dialog
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeleteUserViewPresetRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.UpdateUserViewPresetRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth
import java.io.Serializable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditCloudViewActivity : SwipeRightActivity() {

    // currently shown dialog (dismissed when configuration changes)
    var currentDialog : Dialog? = null

    // current folder parameter
    private lateinit var currentView: TreeItem

    // New parent cloud folder
    private var newParent : TreeItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_cloud_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            // Get contained folder parameter
            currentView = getIntent().getSerializableExtra("edit_item_intent_name") as TreeItem
            // Find folder in devices tree
            val treeItem = AppSettings.getInstance(this).deviceTree
            // Swap the deserialized copy for the instance held in the device tree, so name and
            // parent edits change the shared tree. This throws if the tree is null or the item is
            // not found.
            currentView = treeItem?.findChild(currentView)!!
        }

        actionbar?.title = currentView.name

        // Clear errors
        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        // Set view name
        findViewById<AppCompatEditText>(R.id.name_text).setText(currentView.name)
        // Set parent folder path
        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentView.parent?.fullName())

        // Set "save" button handler
        findViewById<Button>(R.id.save_button).setOnClickListener {
            // Clear error from folder name
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            // If parameters are valid...
            if(checkFolder()) {
                // Save parameters
                saveFolder()
            }
        }


        // Set parent folder selector handler
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener { _view, motionEvent ->
            var res = false

            // React only on ACTION_UP so that one tap starts the chooser once, and consume that
            // event.
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val intent: Intent = Intent(this, ChooseCloudParentActivity::class.java)
                // Open the chooser at the folder picked earlier, or at the current parent if none
                // was picked yet.
                intent.putExtra("current_folder_name", (newParent ?: currentView.parent) as Serializable?)
                startActivityForResult(intent, 1)
                res = true
            }
            res
        }

        // Set "delete view" button handler
        findViewById<ImageButton>(R.id.delete_btn).setOnClickListener {
            askUserDeleteView()
        }
    }

    /**
     * back button handler
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Consume the toolbar Up action by closing the screen. Other items go to the default
        // handling.
        var res = true
        if (item.itemId == android.R.id.home) {
            finish()
        } else {
            res = super.onOptionsItemSelected(item)
        }
        return res
    }

    /**
     * Check if folder parameters are correct (the name is stored after the cloud accepts it)
     */
    fun checkFolder(): Boolean {
        // extract name
        val name = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        if (name.isEmpty()) {
            // Name is empty
            findViewById<TextInputLayout>(R.id.name_block).error = getString(R.string.devices_add_device_errors_empty_field)
            // Add error icon
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.error_icon), null)
            return false
        }
        // return success result
        return true
    }

    /**
     * Process result from parent folder selector activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 3 from ChooseCloudParentActivity means a folder was chosen. Any other code
        // leaves newParent as it was.
        if(resultCode == 3) {
            // parent folder was changed (new folder selected), find it in the devices tree
            val treeItem = AppSettings.getInstance(this).deviceTree
            val tmpTree : TreeItem? = data?.getSerializableExtra("current_folder_name") as TreeItem?
            newParent = treeItem?.findChild(tmpTree!!)
            runOnUiThread {
                findViewById<AppCompatEditText>(R.id.parent_text).setText(newParent?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Save folder parameters (send 'save' request to the cloud and wait for a response)
     */
    fun saveFolder() {
        // Zero means no new parent was picked, so the request falls back to the view's current
        // parentCloudID. A picked parent whose cloudID is 0 is treated the same way.
        val parent_cloud_id: Long = newParent?.cloudID ?: 0L
        val name = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        val cloudApiManager = CloudApiManager.getInstance(this)
        cloudApiManager.zenleroAPI.updateUserViewPreset(UpdateUserViewPresetRequest(name, currentView.cloudID, if(parent_cloud_id != 0L) parent_cloud_id else currentView.parentCloudID)).enqueue(object: Callback<ErrorResponse> {
            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                // cloud is not available
                runOnUiThread {
                    // -1 is the code passed to showCloudError when the cloud could not be reached
                    // at all.
                    showCloudError(this@EditCloudViewActivity, -1)
                }
            }

            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                // get error code and act accordingly
                val errorCode = response.body()?.error_code ?: 408
                when(errorCode) {
                    0 -> {
                        // Save successful
                        // change parent folder, if it's changed
                        runOnUiThread {
                            currentView.name = name
                            if (newParent != null) {
                                // Move the node only when the parent really changed. It is removed
                                // from the old parent's children before being added to the new
                                // one, and both lists are re-sorted.
                                if (currentView.parent != newParent) {
                                    // remove folder from previous parent
                                    currentView.parent?.children?.remove(currentView)
                                    // re-sort children
                                    currentView.parent?.sort()

                                    // set new parent
                                    currentView.parent = newParent
                                    // add folder to children of the new parent
                                    currentView.parent?.children?.add(currentView)
                                    // re-sort children
                                    currentView.parent?.sort()
                                }
                            }
                            // return 'result 1' - tree should be updated, as we change folder's parameters
                            setResult(1)
                            // Result 1 tells the caller that the device tree changed and must be
                            // refreshed.
                            finish()
                        }
                    }
                    else -> {
                        // Not success
                        // show error (errorCode != 0, use this code)
                        runOnUiThread {
                            showCloudError(this@EditCloudViewActivity, errorCode)
                        }

                    }
                }
            }
        })
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The dialog is dropped on configuration change. The dismiss listener would also clear it,
        // so clearing it here is repeated.
        if(currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    fun askUserDeleteView() {
        val ownerActivity : Activity = this
        // Show 'confirmation' dialog
        val dialog = Dialog(this)
        val dialogView = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        dialogView.findViewById<TextView>(R.id.message).setText(R.string.devices_confirmation_delete_view)
        dialogView.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)
        dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // "OK" - delete folder
            dialog.dismiss()
            deleteView()
        }
        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
            // "Cancel" - do nothing
            dialog.dismiss()
        }
        dialog.setContentView(dialogView)
        // Clear the reference however the dialog closes (button, back key or outside tap), so a
        // closed dialog is never dismissed again.
        dialog.setOnDismissListener {
            currentDialog = null
        }
        // set dialog width
        setDialogWidth(ownerActivity, dialog)
        dialog.show()

        // Stored only after show(), so onConfigurationChanged dismisses only a dialog that is
        // visible.
        currentDialog = dialog
    }

    fun deleteView() {
        val cloudApiManager = CloudApiManager.getInstance(this)
        cloudApiManager.zenleroAPI.deleteUserViewPreset(DeleteUserViewPresetRequest(currentView.cloudID)).enqueue(object : Callback<ErrorResponse> {
            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                runOnUiThread {
                    showCloudError(this@EditCloudViewActivity, -1)
                }
            }

            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                runOnUiThread {
                    // If the body or error_code is missing, code 408 is shown as the error and
                    // the screen stays open.
                    (response.body()?.error_code ?: 408).let {
                        when (it) {
                            0 -> {
                                // Result 1 after deletion also makes the caller refresh the tree.
                                // The local tree node is not removed here.
                                setResult(1)
                                finish()
                            }
                            else -> {
                                showCloudError(this@EditCloudViewActivity, it)
                            }
                        }
                    }
                }
            }
        })
    }
}
