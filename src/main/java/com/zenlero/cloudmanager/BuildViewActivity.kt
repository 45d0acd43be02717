/*
 * Lets the user browse the device tree folder by folder and tick whole devices or single channels
 * of multi-channel devices, then turns the ticked set into a new view serialized with Gson and
 * returned to the caller. The selection lives in devsList, which is preloaded from the view being
 * edited, if any. Each folder shown gets a fresh DeviceAndFolderFragment that shares devsList and
 * the tap listener. Taps either navigate deeper through chooseFolder or add or remove entries and
 * refresh the counter. Back, home and right swipe climb one level through backFolder, or at the
 * top open a yes/no dialog to quit.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.zenlero.cloudmanager.devicetree.DevChannels
import com.zenlero.cloudmanager.devicetree.DeviceAndFolderListAdapterListener
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.ViewChannel
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.devicetree.ViewJson
import com.zenlero.cloudmanager.devicetree.ViewJsonChild
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

class BuildViewActivity : SwipeRightActivity() {
    private var currentFolder: TreeItem? = null
    private var excludeFolder: TreeItem? = null
    private var editedView: ViewItem? = null
    private var showEditTitle = false
    private var deviceAndFolderFragment: DeviceAndFolderFragment? = null
    private var currentDialog: Dialog? = null

    private lateinit var deviceAndFolderListAdapterListener: DeviceAndFolderListAdapterListener
    private val TAG = ChooseParentActivity::class.qualifiedName
    private val devsList = mutableListOf<DevChannels>()

    /**
     * Only recolours the Next label and arrow and does not block clicks; showDeviceCount sets it
     * from whether devsList is empty, and buildView checks the list itself.
     */
    var nextEnabled: Boolean = true
        set(value) {
            field = value
            var color: Int
            if (value)
                color = ContextCompat.getColor(this, R.color.general_text_color_2)
            else
                color = ContextCompat.getColor(
                    this,
                    R.color.general_text_color_2_disabled
                )
            findViewById<TextView>(R.id.next_text).setTextColor(color)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_build_view)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (intent != null) {
            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
            excludeFolder =
                intent.getSerializableExtra("exlude_item_intent_name") as TreeItem?
            if (intent.hasExtra("edited_view_intent_name")) {
                editedView = intent.getSerializableExtra("edited_view_intent_name") as ViewItem?
            }
            if (intent.hasExtra("edit_view_show_title_intent_name")) {
                showEditTitle = intent.getSerializableExtra("edit_view_show_title_intent_name") as Boolean
            }
        }
        // here we have to initialize devList with already checked devs
        if (editedView != null) {
            if (showEditTitle) {
                title = editedView!!.name
                // and change next buttons
                findViewById<TextView>(R.id.next_text).text = getString(R.string.edit);
                findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
            }
            // Each channel of the edited view is copied into devsList, so the fragments show those
            // device/channel pairs as already ticked.
            val children = if (editedView != null && editedView!!.view != null)
                editedView!!.view!!.children else null
            children?.forEach { it ->
                val vc = it.viewChannel
                devsList.add(DevChannels(vc.device, vc.channelID))
            }
        }
        // The incoming folder is looked up in the stored device tree with findChild, so navigation
        // works on the tree's own items and their parent links; with no folder extra the tree root
        // is used.
        if (currentFolder == null) {
            currentFolder = AppSettings.getInstance(this).deviceTree
        } else {
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder!!)
        }

        deviceAndFolderListAdapterListener = object : DeviceAndFolderListAdapterListener {
            // A folder tap opens that folder. A single-channel device always uses channel 0. A
            // multi-channel device tapped on its row (channel below 0) opens as a list of its
            // channels. For example, ticking channel 2 of a 4-channel device adds
            // DevChannels(device, 2). Devices with 0 channels change nothing.
            override fun onTap(item: TreeItem, selected: Boolean, channel: Int) {
                if (item is FolderItem) {
                    this@BuildViewActivity.chooseFolder(item)
                } else if (item is DeviceItem) {
                    if (item.channels == 1) {
                        if (selected)
                            devsList.add(DevChannels(item, 0))
                        else
                            devsList.remove(DevChannels(item, 0))
                    } else if (item.channels > 1) {
                        if (channel < 0) {
                            // open list of channels
                            this@BuildViewActivity.chooseFolder(item)
                        } else {
                            if (selected)
                                devsList.add(DevChannels(item, channel))
                            else
                                devsList.remove(DevChannels(item, channel))
                        }
                    }
                }
                // Runs after every tap, including pure navigation, so the counter and Next colour
                // always match devsList.
                showDeviceCount()
            }

            override fun onLongTouch(item: TreeItem) {
            }

            override fun onLongTouchEnd(item: TreeItem) {
            }
        }
        // currentFolder must be non-null by now, so either the folder extra must be found in the
        // tree or the stored tree itself must exist.
        chooseFolder(this.currentFolder!!)
        showDeviceCount()
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener{ buildView() }
        findViewById<ImageButton>(R.id.close_btn).setOnClickListener { askUserForExit() }

    }

    /**
     * The dialog is dismissed instead of kept across the change; askUserForExit builds a new one
     * when it is next needed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.dismiss()
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    fun buildView() {
        // An empty selection does nothing, so tapping a greyed Next has no effect.
        if (devsList.size > 0) {
            // build the view and return info
            val newView = ViewItem()
            val children = mutableListOf<ViewJsonChild>()
            devsList.forEach { devchannel ->
                val rootItem = DeviceItem()
                rootItem.copyFrom(devchannel.dev)
                rootItem.parent = null
                val vc = ViewChannel(
                    devchannel.channel,
                    rootItem,
                    "",
                    0)
                children.add(ViewJsonChild(vc))
            }
            newView.view = ViewJson(
                children,
                "",
                1)
            // The whole ViewItem becomes one JSON string, and the caller gets it under
            // "new_view_build_name" with result code 10.
            val builtViewJson = Gson().toJson(newView)

            val intent = Intent().apply {
                putExtra("new_view_build_name", builtViewJson)
            }
            setResult(10, intent)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home-> {
                // At a folder with a parent, home goes up one level; at the root it asks before
                // quitting.
                if (currentFolder?.parent != null)
                    backFolder()
                else
                    askUserForExit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Every navigation builds a new fragment and hands it the same devsList, so ticks made in one
     * folder still show in any other. The excluded item is hidden in each fragment.
     * commitAllowingStateLoss lets the replace run even after the activity state has been saved.
     */
    fun chooseFolder(item: TreeItem) {
        currentFolder = item
        findViewById<TextView>(R.id.current_path).text = currentFolder?.fullName()
        deviceAndFolderFragment = DeviceAndFolderFragment()
        deviceAndFolderFragment!!.initDevices(this, item, devsList)
        deviceAndFolderFragment!!.setFolderListAdapterListener(deviceAndFolderListAdapterListener)
        if (excludeFolder != null) {
            deviceAndFolderFragment!!.excludeItem(excludeFolder!!)
        }
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(
            animationStartToEnd,
            animationStartToEndExit
        )
        ft.replace(com.zenlero.pro.R.id.content_block, deviceAndFolderFragment!!)
        ft.commitAllowingStateLoss()
    }

    /**
     * The parent comes from the fragment's current item rather than from currentFolder. At the
     * root nothing happens. The animation runs the opposite way to chooseFolder.
     */
    fun backFolder() {
        val newParent = DeviceAndFolderFragment()
        val curParent = deviceAndFolderFragment?.getCurrentItem()?.parent
        if (curParent != null) {
            newParent.initDevices(this, curParent, devsList)
            newParent.setFolderListAdapterListener(deviceAndFolderListAdapterListener)
            deviceAndFolderFragment = newParent
            if (excludeFolder != null) {
                deviceAndFolderFragment!!.excludeItem(excludeFolder!!)
            }
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(
                animationEndToStart,
                animationEndToStartExit
            )
            ft.replace(com.zenlero.pro.R.id.content_block, deviceAndFolderFragment!!)
            ft.commitAllowingStateLoss()

            currentFolder = curParent
            findViewById<TextView>(R.id.current_path).text = currentFolder?.fullName()
        }

    }

    /**
     * Checks the fragment's item, while home and swipe check currentFolder.parent; chooseFolder
     * and backFolder keep both pointing at the same item.
     */
    override fun onBackPressed() {
        val curParent = deviceAndFolderFragment?.getCurrentItem()?.parent
        if (curParent == null) {
            askUserForExit()
        } else
            backFolder()
    }


    fun showDeviceCount() {
        findViewById<TextView>(R.id.cameras_number).text = devsList.size.toString()
        nextEnabled = devsList.isNotEmpty()
    }

    override fun onStart() {
        // Focus goes to the Next button so no text field takes it, and the keyboard stays hidden
        // on start.
        findViewById<LinearLayout>(R.id.next_btn).requestFocus()
        hideKeyboard(this)
        super.onStart()
    }

    fun askUserForExit() {
        // Posted to the UI thread, so it may be called from any thread. The dialog is kept in
        // currentDialog so configuration changes and onDestroy can dismiss it, and the dismiss
        // listener clears it again.
        runOnUiThread(Runnable {
            hideKeyboard(this)
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            view.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                // Confirming quits with result code 12 and no view data.
                setResult(12)
                finish()
                dialog.dismiss()
            }

            view.findViewById<View>(R.id.negative_btn).setOnClickListener {
                dialog.dismiss()
            }

            dialog.setOnDismissListener {
                currentDialog = null
            }

            dialog.setContentView(view)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        })
    }

    /**
     * Same rule as the home button: up one level, or the exit question at the root.
     */
    override fun onSwipedRight() {
        if (currentFolder?.parent != null)
            backFolder()
        else {
            askUserForExit()
        }

    }
}
