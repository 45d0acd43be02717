/*
 * Runs a wizard that builds a new view item and adds it to a folder of the device tree. An ordered
 * list of step fragments and an index into it drive the screen: the index setter relabels the next
 * button, next and prev swap the shown fragment, and each step's onNext decides whether moving
 * forward is allowed. Reaching step 0 again, or skipping the manual step, launches
 * BuildViewActivity. Its result code either loads a JSON-encoded view and advances, or finishes.
 * addView attaches the view, saves devices and returns result 1.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.zenlero.cloudmanager.addviewfragments.AddViewAboutStep1
import com.zenlero.cloudmanager.addviewfragments.AddViewAbstactFragment
import com.zenlero.cloudmanager.addviewfragments.AddViewNameAndParentStep3
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

class AddViewActivity : SwipeRightActivity() {

    /**
     * Target folder, passed on to BuildViewActivity.
     */
    var currentFolder: TreeItem? = null

    /**
     * View under construction. It is replaced when the builder returns code 10, sent to the
     * builder, and appended by addView.
     */
    var view: ViewItem = ViewItem()

    /**
     * Kept so onDestroy can dismiss an exit dialog that is still open; the dismiss listener clears
     * it.
     */
    private var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
            if(currentFolder != null) {
                // The folder from the extra is replaced by the result of findChild on the
                // AppSettings device tree; with no folder extra the tree itself becomes the
                // folder.
                currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder!!)
            } else {
                currentFolder = AppSettings.getInstance(this).deviceTree
            }
        }
        if(AppSettings.getInstance(this).skipViewManual) {
            // Dropping the first step leaves only the name step, and the builder opens at once.
            fragments.removeAt(0)
            showBuildViewActivity()
        }
        // Assigning through the setter updates the button. With one fragment left, index 0 is the
        // last one, so the button reads create.
        currentIndex = 0
        supportFragmentManager.beginTransaction().apply {
            replace(com.zenlero.pro.R.id.content_block, fragments[currentIndex])
            commitAllowingStateLoss()
        }

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            askUserForExit()
        }

        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            if(nextEnabled) {
                // The current step validates its own input; the wizard advances only when onNext
                // returns true.
                if (fragments[currentIndex].onNext()) {
                    next()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // With a single fragment, going up returns to the builder instead of closing the
            // wizard.
            if(currentIndex == 0 && fragments.size == 1)
                showBuildViewActivity()
            else {
                if (currentIndex == 0)
                    closeActivity()
                else
                    prev()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun addView() {
        // The view joins its parent's children only when a parent is set. Devices are saved and
        // result 1 is set either way.
        if(view!!.parent != null) view.parent!!.children?.add(view)
        AppSettings.getInstance(this).saveDevices()
        setResult(1)
        closeActivity()
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    /**
     * Property initializers run during construction, so this list already exists when onCreate
     * reads it.
     */
    private val fragments = arrayListOf<AddViewAbstactFragment>(AddViewAboutStep1(), AddViewNameAndParentStep3())

    /**
     * With two fragments, index 1 hides the arrow and shows create; index 0 shows the arrow and
     * next.
     */
    var currentIndex: Int = -1
        set(value) {
            field = value
            runOnUiThread {
                if (value == fragments.size - 1) {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_create)
                } else {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
                }
            }
        }

    /**
     * This only recolors the button; the click handler checks the flag before calling onNext.
     */
    var nextEnabled = true
        set(value) {
            field = value
            val color = if (field) {
                ContextCompat.getColor(this, R.color.general_text_color_2)
            } else {
                ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
            }
            findViewById<TextView>(R.id.next_text).setTextColor(color)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
        }

    fun next() {
        // With two fragments at index 1, index 2 is not below size 2, so nothing happens.
        if ((currentIndex + 1) >= 0 && fragments.size > (currentIndex + 1)) {
            currentIndex++
            supportFragmentManager.beginTransaction().apply {
                val fr = fragments[currentIndex]
                setCustomAnimations(animationStartToEnd, animationStartToEndExit)
                replace(com.zenlero.pro.R.id.content_block, fr)
                commitAllowingStateLoss()
            }
        }
    }

    fun prev() {
        if ((currentIndex - 1) >= 0 && fragments.size > (currentIndex - 1)) {
            currentIndex--
            supportFragmentManager.beginTransaction().apply {
                val fr = fragments[currentIndex]
                setCustomAnimations(animationEndToStart, animationEndToStartExit)
                replace(com.zenlero.pro.R.id.content_block, fr)
                commitAllowingStateLoss()
            }
            // Returning to the first step reopens the builder.
            if(currentIndex == 0) {
                showBuildViewActivity()
            }
        }
    }

    override fun onBackPressed() {
        when {
            // Back follows the same three cases as the up button. At step 0 with more steps, it
            // also calls the framework handler.
            currentIndex == 0 && fragments.size == 1 -> showBuildViewActivity()
            currentIndex == 0 -> {
                closeActivity()
                super.onBackPressed()
            }
            else -> prev()
        }
    }

    fun askUserForExit() {
        runOnUiThread {
            hideKeyboard(this)
            val dialog = Dialog(this)
            val dialogView = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            dialogView.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)
            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                // Finishes without saving; the view is never added.
                this@AddViewActivity.finish()
                dialog.dismiss()
            }
            dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setOnDismissListener {
                currentDialog = null
            }
            dialog.setContentView(dialogView)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The switch reads only the result code. Code 10 carries a JSON view and advances; 11
        // finishes only when the manual step was removed; 12 always finishes.
        when(resultCode) {
            10 -> {
                val json = data?.getSerializableExtra("new_view_build_name") as String
                val view = Gson().fromJson<ViewItem>(json, ViewItem::class.java)
                // A fresh ViewItem is used when Gson yields null.
                this.view = view ?: ViewItem()
                next()
            }
            11 -> if(fragments.size == 1) finish()
            12 -> finish()


        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun showBuildViewActivity() {
        // Sends the folder, the current view and a false title flag. Request code 1 is not checked
        // on return.
        val intent = Intent(this, BuildViewActivity::class.java)
        intent.putExtra("current_folder_name", currentFolder)
        intent.putExtra("edit_view_show_title_intent_name", false)
        intent.putExtra("edited_view_intent_name", view)
        startActivityForResult(intent, 1)
    }

    override fun onSwipedRight() {
        // A right swipe maps like back, but at step 0 with more steps it only closes.
        when {
            currentIndex == 0 && fragments.size == 1 -> showBuildViewActivity()
            currentIndex == 0 -> closeActivity()
            else -> prev()
        }
    }
}
