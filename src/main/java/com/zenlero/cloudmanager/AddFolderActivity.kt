/*
 * Lets the user name a new folder, choose its parent in the device tree held by AppSettings, and
 * then add the folder and save. onCreate finds the starting parent from the intent and sets up the
 * add button and the parent field. Tapping the parent field, or pressing Enter on it, opens
 * ChooseParentActivity, and a result of 3 from it replaces currentFolder. The add button runs
 * checkFolder, which fills in newFolder, and then addFolder, which attaches the folder, saves and
 * finishes.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import java.io.Serializable

class AddFolderActivity : SwipeRightActivity() {

    /**
     * Created once per screen. checkFolder sets its name and parent on each attempt, and addFolder
     * inserts this same object.
     */
    private var newFolder: TreeItem = FolderItem()
    private var currentFolder: TreeItem?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_folder)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (getIntent()!=null){
            currentFolder = getIntent().getSerializableExtra("current_folder_name") as TreeItem?

            currentFolder = if (currentFolder!=null){
                var deviceTree = AppSettings.getInstance(this).deviceTree
                // Looking up the passed item with findChild makes currentFolder point to the node
                // inside the device tree, so the new child is added where saveDevices will store
                // it.
                deviceTree?.findChild(currentFolder!!)

            } else {
                // With no extra, the root of the device tree is the default parent.
                AppSettings.getInstance(this).deviceTree
            }
        }

        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        findViewById<Button>(R.id.add_button).setOnClickListener({
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            if (checkFolder()) {
                // Disabling the button stops a second tap from adding the same folder twice before
                // finish takes effect.
                it.isEnabled = false
                addFolder()
            }
        })

        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder?.fullName())

        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener({v, event->
            if (event.action == MotionEvent.ACTION_UP){
                val intent = Intent(this, ChooseParentActivity::class.java)
                intent.putExtra("current_folder_name", currentFolder as Serializable?)
                startActivityForResult(intent, 1)
                true
            } else {
                false
            }
        })

        findViewById<AppCompatEditText>(R.id.parent_text).setOnKeyListener({v, keyCode, event->
            val code = event?.getKeyCode()

            if ((code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) && event?.action == KeyEvent.ACTION_UP) {
                val intent = Intent(this, ChooseParentActivity::class.java)
                intent.putExtra("current_folder_name", currentFolder as Serializable?)
                startActivityForResult(intent, 1)
            }
            // Returning false lets the key event continue on to the field as usual.
            false
        })


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        var ret:Boolean
        when (id) {
            android.R.id.home -> {
                finish()
                ret = true
            }
            else -> ret = super.onOptionsItemSelected(item)
        }

        return ret
    }

    /**
     * Returns false and shows an error when no parent is set or the name is empty. For example, an
     * empty name under a chosen parent marks the name field and shows an error icon. Only when it
     * returns true are newFolder's name and parent set.
     */
    fun checkFolder():Boolean{
        val name = findViewById<AppCompatEditText>(R.id.name_text).text.toString()

        if (currentFolder != null) {
            if (name.length == 0) {
                findViewById<TextInputLayout>(R.id.name_block).error = getString(R.string.devices_add_device_errors_empty_field)
                findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.error_icon), null)
                return false
            }
            newFolder.name = name
            newFolder.parent = currentFolder!!

        } else {
            findViewById<TextInputLayout>(R.id.parent_block).error = "Select parent"
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 3 updates the parent. requestCode is not checked, and any other result
        // leaves the current choice unchanged.
        if (resultCode == 3) {
            currentFolder = data?.getSerializableExtra("current_folder_name") as TreeItem?
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder!!)

            runOnUiThread {
                findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun addFolder(){
        // Sorting right after the add keeps the parent's children in order before saveDevices
        // writes the tree.
        newFolder.parent?.children?.add(newFolder)
        newFolder.parent?.sort()

        AppSettings.getInstance(this).saveDevices()

        // Result 1 tells the caller that a folder was added.
        setResult(1)
        finish()
    }

    /**
     * A right swipe closes the screen without adding or saving anything.
     */
    override fun onSwipedRight() {
        finish()
    }

}
