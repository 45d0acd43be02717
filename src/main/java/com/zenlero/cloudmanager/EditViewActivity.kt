/*
 * Edits one ViewItem from the shared device tree. The screen loads the item named in the intent
 * and finds its node in the tree. The user can rename it, pick a new parent through
 * ChooseParentActivity, rebuild its contents through BuildViewActivity, or delete it. Results from
 * those screens arrive in onActivityResult and are held in newParent and newView until Save passes
 * checkName. Then editView applies them, saves the devices and finishes with result 1. The delete
 * dialog is tracked in currentDialog so it can be dismissed on configuration change or
 * destruction.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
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
import com.google.gson.Gson
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth

class EditViewActivity : SwipeRightActivity() {

    /**
     * Holds the contents decoded from BuildViewActivity's result. It stays null until a view has
     * been built, and while it is null editView leaves the children alone.
     */
    private var newView: ViewItem? = null
    /**
     * Holds the parent chosen in ChooseParentActivity, as found in the device tree. Null means the
     * current parent is kept.
     */
    private var newParent: TreeItem? = null

    /**
     * Holds the node found in the device tree, so edits and saveDevices act on the tree itself.
     */
    private lateinit var view: ViewItem

    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        intent?.also {
            view = it.getSerializableExtra("edit_item_intent_name") as ViewItem
            // Looks the item up with findChild in the shared device tree. A null result makes the
            // cast throw.
            view = AppSettings.getInstance(this)
                .deviceTree?.findChild(view) as ViewItem
        }

        supportActionBar?.title = view.name

        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        findViewById<AppCompatEditText>(R.id.name_text).setText(view.name)

        findViewById<AppCompatEditText>(R.id.parent_text).setText(view.parent?.fullName())
        findViewById<Button>(R.id.edit_button).setOnClickListener { showBuildViewActivity() }
        findViewById<Button>(R.id.save_button).setOnClickListener {
            // Clears errors from an earlier failed save, so only this check's results show.
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            // A non-empty name is written into view inside checkName, so the rename happens here,
            // before editView runs.
            var check = checkName()

            if (check) {
                editView()
            }
        }

        // Opens the chooser only on ACTION_UP, so one tap starts one activity. Other events return
        // false and reach the field as usual.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val intent = Intent(this, ChooseParentActivity::class.java)
                // Starts the chooser at the pending parent if one was picked, else at the current
                // parent. The edited view itself is passed to be excluded.
                val c: TreeItem? = newParent ?: view.parent
                intent.putExtra("current_folder_name", c)
                intent.putExtra("exlude_item_intent_name", view as TreeItem)
                startActivityForResult(intent, 1)
                true
            } else false
        }

        findViewById<ImageButton>(R.id.delete_btn).setOnClickListener {
            askUserDeleteFolder()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 3 comes back with a chosen parent folder, 10 with a newly built view
        when (resultCode) {
            3 -> {
                // Looks the returned folder up in the device tree, so editView links view to the
                // tree's own node.
                newParent =
                    AppSettings.getInstance(this).deviceTree?.findChild(data?.getSerializableExtra("current_folder_name") as TreeItem)
                runOnUiThread {
                    findViewById<AppCompatEditText>(R.id.parent_text).setText(newParent?.fullName())
                }
            }
            10 -> {
                // BuildViewActivity returns the view as a JSON string. The current name is copied
                // onto it so that passing newView back to BuildViewActivity keeps this view's
                // name.
                newView = Gson().fromJson(
                    data?.getSerializableExtra("new_view_build_name")
                            as String, ViewItem::class.java
                )
                newView?.also {
                    it.name = view.name
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSwipedRight() {
        finish()
    }

    /**
     * Dismisses and forgets an open delete dialog when the configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.let {
            it.dismiss()
            currentDialog = null
        }
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    /**
     * Returns false for an empty name and marks the field with an error message and icon.
     * Otherwise it stores the text as the view's name and returns true. Text of only spaces counts
     * as non-empty.
     */
    private fun checkName() : Boolean {
        val newName = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        var result = true
        if (newName.isEmpty()) {
            findViewById<TextInputLayout>(R.id.name_block).error = getString(R.string.devices_add_device_errors_empty_field)
            findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(this, R.drawable.error_icon), null)
            result = false
        } else
            view.name = newName
        return result
    }

    /**
     * Moves the view only when a different parent was chosen: it is removed from the old parent,
     * which is resorted, then linked both ways to the new parent, which is sorted too. A built
     * view's children replace the current ones in place, keeping the same view object in the tree.
     * The tree is then saved, and result 1 goes back to the caller.
     */
    private fun editView() {
        if (newParent != null && view.parent != newParent) {
            view.parent?.children?.remove(view)
            view.parent?.sort()
            view.parent = newParent
            view.parent?.children?.add(view)
            view.parent?.sort()
        }

        if (newView != null) {
            view.view.children.clear()

            newView?.view?.children!!.forEach {
                view.view.children.add(it)
            }
        }

        AppSettings.getInstance(this).saveDevices()
        setResult(1)
        finish()
    }

    /**
     * Passes newView when one exists, so a second edit starts from the last built result rather
     * than the saved view. newParent may be null here.
     */
    fun showBuildViewActivity() {
        val intent = Intent(this, BuildViewActivity::class.java)
        intent.putExtra("current_folder_name", newParent)
        intent.putExtra("edit_view_show_title_intent_name", true)
        intent.putExtra("edited_view_intent_name",
            newView ?: view)

        startActivityForResult(intent, 1)
    }

    /**
     * Shows a confirmation dialog. The positive button deletes the view, saves, sets result 1 and
     * finishes; both buttons dismiss, and the dismiss listener clears currentDialog.
     */
    fun askUserDeleteFolder() {
        val dialog = Dialog(this)
        val contentView = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        contentView.findViewById<TextView>(R.id.message)?.setText(R.string.devices_confirmation_delete_view)
        contentView.findViewById<TextView>(R.id.title)?.setText(R.string.common_messages_titles_warning)
        contentView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            dialog.dismiss()
            deleteView()
            setResult(1)
            finish()
        }
        contentView.findViewById<View>(R.id.negative_btn).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(contentView)
        dialog.setOnDismissListener {
            currentDialog = null
        }
        setDialogWidth(this, dialog)
        dialog.show()

        currentDialog = dialog
    }

    /**
     * Unlinks the view from its parent's children and saves. view.parent itself stays set.
     */
    fun deleteView() {
        view.parent?.children?.remove(view)
        AppSettings.getInstance(this).saveDevices()
    }
}
