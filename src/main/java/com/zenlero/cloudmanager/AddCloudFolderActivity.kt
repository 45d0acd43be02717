/*
 * Lets the user create a folder under a chosen parent in the cloud device tree. onCreate picks the
 * starting parent from the intent and resolves it against the tree held by AppSettings, falling
 * back to the tree root. Tapping the parent field opens ChooseCloudParentActivity, and a result of
 * 3 from it replaces the parent. The add button runs checkFolder, which fills newFolder, and then
 * addFolder sends the request. On success the folder is attached to the local tree and the screen
 * closes with result 1; on any error the button is enabled again so the user can retry.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddCameraGroupRequest
import com.zenlero.cloudapi.json.AddCameraGroupResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import android.widget.Button
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCloudFolderActivity : SwipeRightActivity() {

    /**
     * Always a node looked up in the AppSettings tree, or null when no tree is available;
     * checkFolder treats null as a missing parent.
     */
    private var currentFolder:TreeItem? = null
    /**
     * Filled by checkFolder, but attached to the tree only after the server confirms it.
     */
    private var newFolder: TreeItem = FolderItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cloud_folder)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        intent?.let { intent ->
            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
            currentFolder?.let {
                // The extra is looked up with findChild so that currentFolder is the tree's own
                // node, and a later add changes that shared tree.
                currentFolder = AppSettings.getInstance(this@AddCloudFolderActivity)?.deviceTree?.findChild(it)
            } ?: run {
                // With no folder in the intent, the root of the tree is the default parent.
                currentFolder = AppSettings.getInstance(this@AddCloudFolderActivity)?.deviceTree
            }
        }

        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        findViewById<Button>(R.id.add_button).setOnClickListener {
            // These markers are cleared again on each tap so errors from an earlier attempt do not
            // remain.
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            //Отправляем данные
            if (checkFolder()) {
                // The button stays disabled while the request is in flight to stop duplicate
                // folders, and only the failure paths in addFolder enable it again.
                it.isEnabled = false
                addFolder()
            }
        }

        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder?.fullName())
        // Only ACTION_UP opens the chooser and consumes the event; returning false for other
        // actions leaves them to the field's normal handling.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener { view, motionEvent ->
            if(motionEvent.action == MotionEvent.ACTION_UP)
            {
                val intent = Intent(this@AddCloudFolderActivity, ChooseCloudParentActivity::class.java)
                intent.putExtra("current_folder_name", currentFolder)
                // onActivityResult checks only the result code, not this request code 1.
                startActivityForResult(intent, 1)
                true
            }
            else
                false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish() // Текущий активити закрывается
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    fun checkFolder() :Boolean {
        val enteredFolderName = findViewById<AppCompatEditText>(R.id.name_text).text.toString()

        // The parent is checked first and the name second. For example, name "Yard" with the root
        // as parent fills newFolder and returns true. An empty name puts an error text and an end
        // icon on the name field and returns false.
        return currentFolder?.let { it ->
            if (enteredFolderName.isEmpty()) {
                findViewById<TextInputLayout>(R.id.name_block).error =
                    this@AddCloudFolderActivity.getString(R.string.devices_add_device_errors_empty_field)
                findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(this@AddCloudFolderActivity, R.drawable.error_icon),
                    null
                )
                false
            } else {
                newFolder.name = enteredFolderName
                newFolder.parent = it
                true
            }
        } ?: run {
            // With no parent, only the parent field is flagged and the name is not checked.
            findViewById<TextInputLayout>(R.id.parent_block).error = "Select parent"
            false
        }
    }

    override fun onSwipedRight() {
        finish()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chooser returns 3 when a folder was picked; any other result keeps the current
        // parent.
        if (resultCode == 3)
        {
            val dev = data?.getSerializableExtra("current_folder_name") as TreeItem?
            currentFolder = AppSettings.getInstance(this@AddCloudFolderActivity)?.deviceTree?.findChild(dev!!)
            runOnUiThread {
                findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun addFolder() {
        val cm = this
        CloudApiManager.getInstance(this).zenleroAPI.run {
            // A folder without a parent is sent with 0L as the group parent.
            addCamerasGroup(AddCameraGroupRequest(newFolder.parent?.cloudID?:0L, newFolder.name)).enqueue(object :
                Callback<AddCameraGroupResponse> {
                override fun onResponse(call: Call<AddCameraGroupResponse>, response: Response<AddCameraGroupResponse>) {
                    // A missing body is reported as error 408
                    val errorCode = response.body()?.error_code ?: 408
                    if (errorCode == 0)  {
                        runOnUiThread {
                            // The server-assigned group id becomes the folder's cloudID, and
                            // parentCloudID is copied from the parent so both links agree.
                            newFolder.cloudID = response.body()?.cameras_group_id?:0L
                            newFolder.parentCloudID = newFolder.parent?.cloudID?:0L

                            // The folder joins the local tree only after a confirmed create, and
                            // sort then reorders the parent's children.
                            newFolder.parent?.children?.add(newFolder)
                            newFolder.parent?.sort()
                            // Result 1 tells the caller that the tree changed.
                            setResult(1)
                            finish()
                        }
                    } else
                        runOnUiThread {
                            // The button is enabled again so the user can correct the input and
                            // retry.
                            findViewById<Button>(R.id.add_button).isEnabled = true
                            showCloudError(cm, errorCode)
                        }
                }

                // A network or parsing failure has no server code, so it is shown as -1.
                override fun onFailure(call: Call<AddCameraGroupResponse>, t: Throwable) {
                    runOnUiThread {
                        findViewById<Button>(R.id.add_button).isEnabled = true
                        showCloudError(cm, -1)
                    }
                }
            })
        }
    }
}
