/*
 * Lets the user rename, move or delete one folder node of the device tree held by AppSettings.
 * onCreate maps the TreeItem passed in the intent to the live node in the shared tree and fills
 * the name and parent fields. Tapping the parent field opens ChooseParentActivity, and the chosen
 * parent comes back through onActivityResult into newParent. Saving runs checkFolder, which writes
 * the name into the node, then saveFolder relinks the node if its parent changed and persists the
 * tree. Deleting goes through a confirmation dialog kept in currentDialog, and both save and
 * delete finish with result 1.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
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
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth

class EditFolderActivity : SwipeRightActivity() {
    /**
     * The live node inside the shared device tree, so renames and moves change that tree directly
     * rather than a copy.
     */
    private lateinit var currentFolder: TreeItem
    /**
     * Stays null until the chooser returns; null means the folder keeps its current parent.
     */
    private var newParent: TreeItem? = null  //Выбранная для перемещения папка
    /**
     * Holds the delete confirmation while it is open, so a configuration change can dismiss it.
     */
    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_folder)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            currentFolder = this.getIntent()
                .getSerializableExtra("edit_item_intent_name") as TreeItem
            // The extra is a deserialized copy, so findChild resolves it back to the tree's own
            // instance; the !! throws if the tree is null or has no match.
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder)!!
        }

        supportActionBar?.title = currentFolder.name

        // Starts with no error text or error icon showing; the save button clears them the same
        // way before each check.
        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.name_block).error = null
        findViewById<AppCompatEditText>(R.id.name_text)
            ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        findViewById<AppCompatEditText>(R.id.name_text).setText(currentFolder.name)
        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentFolder.parent?.fullName())

        findViewById<Button>(R.id.edit_button).setOnClickListener {
            findViewById<TextInputLayout>(R.id.parent_block).error = null
            findViewById<TextInputLayout>(R.id.name_block).error = null
            findViewById<AppCompatEditText>(R.id.name_text)
                ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

            if (this.checkFolder()) {
                saveFolder()
            }
        }
        // Touching the parent field opens the chooser instead of editing text, and returning true
        // on ACTION_UP consumes the touch. The chooser gets the current choice (newParent, else
        // the existing parent) and the folder itself under the exclude key.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val i = Intent(this, ChooseParentActivity::class.java)
                i.putExtra("current_folder_name", newParent ?: currentFolder.parent)
                i.putExtra("exlude_item_intent_name", currentFolder)
                startActivityForResult(i, 1)
                true
            } else {
                false
            }
        })
        // Enter or D-pad center opens the same chooser from the keyboard; returning false lets the
        // key event continue.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnKeyListener { _, _, event ->
            val k = event?.keyCode
            if (event?.action == KeyEvent.ACTION_UP &&
                (k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_DPAD_CENTER)) {
                val i = Intent(this, ChooseParentActivity::class.java)
                i.putExtra("current_folder_name", newParent ?: currentFolder.parent)
                i.putExtra("exlude_item_intent_name", currentFolder)
                startActivityForResult(i, 1)
            }
            false
        }

        findViewById<ImageButton>(R.id.delete_btn).setOnClickListener { askUserDeleteFolder() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //Проверка данных на сохранение
    //Если все данные заполнены правильно - то имя с поля переносится в текущую папку
    fun checkFolder(): Boolean {
        val name = findViewById<AppCompatEditText>(R.id.name_text).text.toString()
        // An empty name shows the error text and an error icon and stops the save.
        if (name.isEmpty()) {
            findViewById<TextInputLayout>(R.id.name_block).error =
                getString(R.string.devices_add_device_errors_empty_field)
            findViewById<AppCompatEditText>(R.id.name_text)
                ?.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(this, R.drawable.error_icon),
                    null
                )
            return false
        }

        // The name goes into the node here, before saveFolder runs, so a valid check already
        // changes the tree in memory.
        currentFolder.name = name
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 3 from the chooser is handled, and requestCode is not checked.
        if (resultCode == 3) {
            val selected = data?.getSerializableExtra("current_folder_name") as TreeItem?
            newParent = AppSettings.getInstance(this).deviceTree?.findChild(selected!!)
            runOnUiThread {
                findViewById<AppCompatEditText>(R.id.parent_text).setText(newParent?.fullName())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun saveFolder() {
        //Если контейнер для папки изменился переносим папку из старого в новый
        if (newParent != null && currentFolder.parent != newParent) {
            currentFolder.parent?.children?.remove(currentFolder)
            currentFolder.parent?.sort()
            currentFolder.parent = newParent
            currentFolder.parent?.children?.add(currentFolder)
            currentFolder.parent?.sort()
        }
        // Saves even when nothing moved, which is what persists a rename.
        AppSettings.getInstance(this).saveDevices()
        this.setResult(1)
        this.finish()
    }

    override fun onSwipedRight() {
        this.finish()
    }

    /* при изменении конфигурации открытый диалог закрывается */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    fun askUserDeleteFolder() {
        val d = Dialog(this)
        val content = layoutInflater.inflate(R.layout.yes_no_dialog, null)
        content.findViewById<TextView>(R.id.message).setText(R.string.devices_confirmation_delete_folder)
        content.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)
        // The dialog is dismissed first, then the node is removed and saved, then the activity
        // closes with result 1 so the caller can refresh.
        content.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            d.dismiss()
            deleteFolder() // Функция удаления
            setResult(1)
            finish()
        }
        content.findViewById<View>(R.id.negative_btn).setOnClickListener { d.dismiss() }

        d.setContentView(content)
        // Clears the reference however the dialog closes, whether by button, back key or
        // configuration change.
        d.setOnDismissListener { currentDialog = null }
        setDialogWidth(this, d)

        d.show()
        currentDialog = d
    }

    /**
     * A folder with no parent is taken from the tree root's children. The node is only detached
     * from that list; its own parent field is left as it is.
     */
    fun deleteFolder() {
        (currentFolder.parent ?: AppSettings.getInstance(this).deviceTree)
            ?.let {
                it.children.remove(currentFolder)
                AppSettings.getInstance(this).saveDevices()
            }
    }
}
