/*
 * Lets the user walk a folder tree and return one folder as the activity result. It starts at the
 * folder passed in the intent, looked up in the stored device tree, or at that tree's root. Each
 * level is shown by swapping in a new FoldersFragment: chooseFolder moves down and backFolder
 * moves up, and both keep currentFolder and the path label in step. One shared listener turns taps
 * into navigation and long presses into a delete prompt. The positive button ends with result code
 * 3 and the folder; the close button, or going back from the root, ends with 4.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.FolderListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import java.io.Serializable

open class ChooseParentActivity : SwipeRightActivity() {
	/**
	 * True for the cloud tree: folders are then added and removed through the cloud.
	 */
	protected open val isCloud = false
	private var folderFragment: FoldersFragment? = null
	/**
	 * Built once in onCreate and handed to every new fragment, so taps at any level reach this
	 * activity.
	 */
	private lateinit var folderListAdapterListener: FolderListAdapterListener
	private var currentFolder: TreeItem? = null
	private var excludeFolder: TreeItem? = null
	/**
	 * Kept so a configuration change can dismiss the open dialog; each dismiss listener sets it
	 * back to null.
	 */
	private var currentDialog: Dialog? = null
	private val TAG = ChooseParentActivity::class.qualifiedName

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_choose_parent)
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		if (intent != null) {
			// A missing extra gives null, and the code then falls back to the tree's root.
			currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
			excludeFolder = intent.getSerializableExtra("exlude_item_intent_name") as TreeItem?
		}

		if (currentFolder == null) {
			currentFolder = AppSettings.getInstance(this).deviceTree
		} else {
			// The passed item is replaced by what findChild returns on the stored tree, so
			// navigation uses that tree's nodes; if nothing is returned, the label is empty and no
			// folders are loaded.
			currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder as TreeItem)
		}
		val tv: TextView = findViewById(R.id.current_path)
		tv.text = currentFolder?.fullName()

		folderListAdapterListener = object : FolderListAdapterListener {
			override fun onTap(item: TreeItem) {
				chooseFolder(item)
			}

			override fun onLongTouch(item: TreeItem) {
				askUserForDelete(item)
			}

			override fun onLongTouchEnd(item: TreeItem) {

			}
		}

		folderFragment = FoldersFragment()
		currentFolder?.let { folderFragment?.initDevices(this, it, isCloud) }
		folderFragment?.setFolderListAdapterListener(folderListAdapterListener)
		// The item from the exclude extra goes to every fragment this activity creates, at each
		// level.
		excludeFolder?.let { folderFragment?.excludeItem(it) }
		supportFragmentManager.beginTransaction().apply {
			replace(com.zenlero.pro.R.id.content_block, folderFragment!!)
			// Unlike commit, commitAllowingStateLoss does not throw when the activity state has
			// already been saved.
			commitAllowingStateLoss()
		}
		findViewById<TextView>(R.id.new_folder_btn).apply {
			setOnClickListener {
				askUserForNewFolderName()
			}
		}
		findViewById<TextView>(R.id.positive_btn).apply {
			setOnClickListener {
				folderSelected()
			}
		}
		findViewById<ImageButton>(R.id.close_btn).apply {
			setOnClickListener {
				setResult(4)
				finish()
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Dismissing fires the dialog's dismiss listener, which clears currentDialog and hides the
		// keyboard.
		currentDialog?.dismiss()
	}

	// Result code 3 returns the chosen folder; 4 means nothing was chosen
	fun folderSelected() {
		val intent = Intent()
		// currentFolder can be null, so the extra may carry null with result 3.
		intent.putExtra("current_folder_name", currentFolder as Serializable?)
		setResult(3, intent)
		finish()
	}

	override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
		android.R.id.home -> {
			// The toolbar Up button acts as Back: it moves one level up, or it finishes with
			// result 4 at the root.
			if (currentFolder?.parent != null) {
				backFolder()
			} else {
				setResult(4)
				finish()
			}
			true
		}
		else -> super.onOptionsItemSelected(item)
	}

	/**
	 * Moves into item with a start-to-end animation; the new fragment replaces the old one in
	 * content_block.
	 */
	fun chooseFolder(item: TreeItem) {
		currentFolder = item
		val tv: TextView = findViewById(R.id.current_path)
		tv.text = item.fullName()

		val f = FoldersFragment()
		f.initDevices(this, item, isCloud)
		f.setFolderListAdapterListener(folderListAdapterListener)
		folderFragment = f
		excludeFolder?.let { f.excludeItem(it) }
		val transaction = supportFragmentManager.beginTransaction().apply {
			setCustomAnimations(animationStartToEnd, animationStartToEndExit)
			replace(com.zenlero.pro.R.id.content_block, folderFragment!!)
		}
		transaction.commitAllowingStateLoss()
	}

	fun backFolder() {
		val f = FoldersFragment()
		// The parent is taken from the fragment on screen, not from currentFolder. With no parent,
		// nothing changes and f is dropped.
		folderFragment?.currentItem?.parent?.let {
			f.initDevices(this, it, isCloud)
			f.setFolderListAdapterListener(folderListAdapterListener)
			folderFragment = f
			excludeFolder?.let { f.excludeItem(it) }
			val transaction = supportFragmentManager.beginTransaction().apply {
				setCustomAnimations(animationEndToStart, animationEndToStartExit)
				replace(com.zenlero.pro.R.id.content_block, folderFragment!!)
			}
			transaction.commitAllowingStateLoss()

			currentFolder = it
			val tv: TextView = findViewById(R.id.current_path)
			tv.text = it.fullName()
		}
	}

	fun askUserForNewFolderName() {
		runOnUiThread {
			val dialog = Dialog(this)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
			val dialogView = layoutInflater.inflate(R.layout.new_folder_name_dialog, null)

			dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
				val sName = dialogView.findViewById<AppCompatEditText>(R.id.folder_name).text.toString()
				// An empty field falls back to the hint text, so the folder always gets a name
				// from the dialog.
				val name = if (sName.isEmpty()) {
					dialogView.findViewById<AppCompatEditText>(R.id.folder_name).hint.toString()
				} else {
					sName
				}
				val folder = FolderItem()

				folder.name = name
				// The new folder is linked to the level on screen before the fragment adds it.
				folder.parent = currentFolder
				folderFragment?.addItem(folder)

				dialog.dismiss()
			}

			dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
				dialog.dismiss()
			}

			dialog.setOnShowListener {
				runOnUiThread {
					dialogView.findViewById<AppCompatEditText>(R.id.folder_name).requestFocus()
				}
			}
			dialog.setOnDismissListener {
				currentDialog = null
				runOnUiThread {
					hideKeyboard(this)
				}

			}
			dialog.setContentView(dialogView)
			// Clearing these flags lets the dialog window take focus and keyboard input, and the
			// soft input mode asks for the keyboard at once; the show listener then focuses the
			// name field.
			dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
			dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
			setDialogWidth(this, dialog)
			currentDialog = dialog
			dialog.show()
		}
	}

	fun askUserForDelete(item: TreeItem) {
		runOnUiThread {
			val dialog = Dialog(this)
			val dialogView = layoutInflater.inflate(R.layout.yes_no_dialog, null)
			dialogView.findViewById<TextView>(R.id.message).apply {
				setText(R.string.devices_confirmation_delete_folder)
			}

			// The item is removed through the fragment only after this confirmation; cancelling
			// leaves the tree unchanged.
			dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
				folderFragment?.removeItem(item)
				dialog.dismiss()
			}

			dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
				dialog.dismiss()
			}
			dialog.setContentView(dialogView)

			dialog.setOnDismissListener {
				currentDialog = null
				runOnUiThread {
					hideKeyboard(this)
				}

			}
			setDialogWidth(this, dialog)
			currentDialog = dialog
			dialog.show()
		}
	}

	override fun onBackPressed() {
		// Here the check uses the fragment's currentItem, while Up and swipe check currentFolder;
		// at the root, result 4 is set before finishing.
		if (folderFragment?.currentItem?.parent == null) {
			setResult(4)
			finish()
			super.onBackPressed()
		} else {
			backFolder()
		}
	}

	/**
	 * Swiping right does the same as the Up button.
	 */
	override fun onSwipedRight() {
		if (currentFolder?.parent != null) {
			backFolder()
		} else {
			setResult(4)
			finish()
		}
	}

}
