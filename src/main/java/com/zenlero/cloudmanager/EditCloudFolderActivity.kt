/*
 * Lets the user rename a cloud folder, move it under another parent, or delete it, by sending
 * requests through the cloud API. onCreate resolves the folder passed in the intent to the
 * matching node in the shared device tree, fills the name and parent fields, and wires the save,
 * parent-picker and delete controls. Picking a parent starts a chooser screen, and its result
 * (code 3) sets newParent. Saving runs checkFolder and then saveFolder, which changes the local
 * node only after the server answers with error code 0. Save and delete both set result 1 and
 * finish on success, and show a cloud error otherwise.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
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
import com.zenlero.cloudapi.json.DeleteCameraGroupRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.UpdateCameraGroupRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth
import android.content.Intent
import java.io.Serializable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditCloudFolderActivity : SwipeRightActivity() {
    /**
     * The delete confirmation while it is showing. Its dismiss listener clears it, and so does
     * onConfigurationChanged.
     */
    var currentDialog: Dialog? = null
    /**
     * Holds the node from the shared device tree, not the deserialized copy from the intent, so a
     * successful save edits the tree itself.
     */
    private lateinit var currentFolder: TreeItem

    /**
     * The parent picked in the chooser. It stays null until the user picks one, and then
     * saveFolder keeps the folder's current parent ID.
     */
    private var newParent: TreeItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_cloud_folder)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        val intent = intent
        if (intent != null) {
            currentFolder = intent.getSerializableExtra("edit_item_intent_name") as TreeItem
            // The extra is a deserialized copy, so findChild swaps it for the matching tree node.
            // The !! throws if there is no tree or no match.
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder)!!
        }
        supportActionBar?.title = currentFolder.name
        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        // Removes any trailing error icon that checkFolder may have put on the name field.
        findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            null,
            null
        )

        val activity = this

        findViewById<AppCompatEditText>(R.id.name_text).setText(currentFolder.name)
        // A folder without a parent shows an empty parent field.
        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder.parent?.fullName())
        findViewById<Button>(R.id.edit_button).setOnClickListener {
            // Errors and the icon are reset before each check so that a corrected field loses its
            // old error.
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
            if (checkFolder()) saveFolder()

        }

        // A touch listener rather than a click listener. On finger-up it opens the chooser and
        // returns true to consume the event, and every other action returns false.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener { _, ev ->

            if (ev.action == MotionEvent.ACTION_UP) {
                val chooseFolder = Intent(activity, ChooseCloudParentActivity::class.java)
                // The chooser gets the parent already picked on this screen, else the folder's
                // current parent.
                chooseFolder.putExtra(
                    "current_folder_name",
                    (newParent ?: currentFolder.parent) as Serializable?
                )
                val excludedFolder = currentFolder
                chooseFolder.putExtra("exlude_item_intent_name", excludedFolder as Serializable)
                // Only the result code is checked in onActivityResult. Request code 1 is not
                // looked at there.
                startActivityForResult(chooseFolder, 1)
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }

        findViewById<ImageButton>(R.id.delete_btn).setOnClickListener {
            askUserDeleteFolder()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // The toolbar up arrow closes the screen without saving.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only rejects an empty name. A name of one space has length 1 and passes. On failure it sets
     * the error text and a trailing error icon, then returns false.
     */
    fun checkFolder(): Boolean {
        val name = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        val isErrorName = name.isEmpty()

        var isError = false
        if (isErrorName) {
            findViewById<TextInputLayout>(R.id.name_block).error =
                getString(R.string.devices_add_device_errors_empty_field)
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(this, R.drawable.error_icon),
                null
            )
            isError = true
        }

        if (isError) {
            return false
        }

        // saveFolder reads the name from the field and writes it into the tree node only after
        // the server accepts it.

        return true

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 3 from the chooser is handled, and any other result leaves newParent as
        // it was. As in onCreate, the returned copy is resolved to the node in the shared tree.
        if (resultCode == 3) {
            val newChildAsItem = data?.getSerializableExtra("current_folder_name") as TreeItem?
            newParent = AppSettings.getInstance(this).deviceTree?.findChild(newChildAsItem!!)
            runOnUiThread {
                findViewById<AppCompatEditText>(R.id.parent_text).setText(
                    newParent?.fullName()
                )
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun saveFolder() {
        // A picked parent whose cloud ID is 0 counts the same as no pick. For example, newParent
        // null gives 0, which falls back to parentCloudID, so the folder keeps its place.
        var newGroup = newParent?.cloudID ?: 0
        if (newGroup == 0.toLong()) {
            newGroup = currentFolder.parentCloudID
        }
        val api = CloudApiManager.getInstance(this).zenleroAPI
        val newName = findViewById<AppCompatEditText>(R.id.name_text).text.toString()

        // Carries the folder's cloud ID, the target parent ID and the trimmed-nothing text of the
        // name field.
        val updateGroupRequest = UpdateCameraGroupRequest(
            currentFolder.cloudID,
            newGroup,
            newName
        )
        // If the API returns no call, nothing is sent and the screen stays open.
        api.updateCamerasGroup(updateGroupRequest)?.enqueue(object : Callback<ErrorResponse> {
            // Network failures are shown as error code -1.
            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                val activity = this@EditCloudFolderActivity
                activity.runOnUiThread {
                    showCloudError(activity, -1)
                }
            }

            override fun onResponse(
                call: Call<ErrorResponse>,
                response: Response<ErrorResponse>
            ) {

                // A response without a body, such as a non-2xx HTTP reply, is treated as 408.
                val errorCode = response.body()?.error_code ?: 408
                if (errorCode == 0) {
                    val activity = this@EditCloudFolderActivity
                    activity.runOnUiThread {
                        // The node moves only when a different parent was picked. It is removed
                        // from the old parent's children and that list is re-sorted, then it is
                        // added to the new parent's children and that list is re-sorted, so both
                        // stay ordered.
                        if (newParent != null && currentFolder.parent != newParent) {
                            currentFolder.parent?.children?.remove(currentFolder)
                            currentFolder.parent?.sort()
                            currentFolder.parent = newParent
                            currentFolder.parent?.children?.add(currentFolder)
                            currentFolder.parent?.sort()
                        }
                        currentFolder.name = newName
                        // Result 1 is the same code that deleteFolder sets on success.
                        activity.setResult(1)
                        finish()
                    }
                } else {
                    val activity = this@EditCloudFolderActivity
                    activity.runOnUiThread {
                        showCloudError(activity, errorCode)
                    }
                }
            }
        })
    }

    /**
     * Swiping right closes the screen without saving, like the up arrow.
     */
    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The dialog is closed, not rebuilt, after a configuration change, so the user must tap
        // delete again.
        if (currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Builds a yes/no dialog from a layout. The positive button closes it and calls deleteFolder,
     * and the negative button only closes it.
     */
    fun askUserDeleteFolder() {
        val dialog = Dialog(this)
        val v = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        v.findViewById<TextView>(R.id.message).setText(R.string.devices_confirmation_delete_folder)
        v.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)

        val activity = this
        // deleteFolder sets the result and finishes the screen once the server accepts.
        v.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            dialog.dismiss()
            deleteFolder()
        }
        v.findViewById<View>(R.id.negative_btn).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(v)
        val currentDialogActivity = activity
        // Any dismissal, whether by a button or outside the dialog, clears currentDialog.
        dialog.setOnDismissListener { currentDialogActivity.currentDialog = null }

        setDialogWidth(activity, dialog)
        dialog.show()
        // Stored after show so that onConfigurationChanged can close it.
        currentDialog = dialog

    }

    /**
     * Sends a delete request by cloud ID only. No node is removed from the local device tree in
     * this method.
     */
    fun deleteFolder() {
        val api = CloudApiManager.getInstance(this).zenleroAPI
        val deleteRequest = DeleteCameraGroupRequest(currentFolder.cloudID)
        api.deleteCamerasGroup(deleteRequest)?.enqueue(object : Callback<ErrorResponse> {
            // Network failures show -1, as in saveFolder.
            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                val activity = this@EditCloudFolderActivity
                activity.runOnUiThread {
                    showCloudError(activity, -1)
                }
            }

            override fun onResponse(
                call: Call<ErrorResponse>,
                response: Response<ErrorResponse>
            ) {
                val activity = this@EditCloudFolderActivity
                this@EditCloudFolderActivity.runOnUiThread {
                    val errorResponse = response.body()
                    // A null body is shown as 408, as in saveFolder.
                    if (errorResponse != null) {
                        // Error code 0 means the server deleted the folder.
                        if (errorResponse.error_code == 0) {
                            activity.setResult(1)
                            finish()
                        } else {
                            showCloudError(activity, errorResponse.error_code)
                        }
                    } else {
                        showCloudError(activity, 408)
                    }

                }
            }
        })
    }
}
