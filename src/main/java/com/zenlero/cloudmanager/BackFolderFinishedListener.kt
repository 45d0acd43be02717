/*
 * Once a TuyaManager operation reports completion, installs a new DevicesFragment for the chosen
 * tree item and restores the main screen around it. The callback first initializes the fragment
 * and stores it on the activity. It then swaps it into the content block, closes the drawer and
 * re-arms the floating button to open the bottom-sheet menu. Last, it sets the action bar title.
 */
package com.zenlero.cloudmanager

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit

class BackFolderFinishedListener(private val newDevFragment: DevicesFragment, private val activity: MainActivity,
                                 private val treeItem: TreeItem, private val settings: AppSettings) : TuyaManager.OnFinishedListener {

    override fun finished(success: Boolean) {
        newDevFragment.initDevices(activity, treeItem)
        // Stored before the transaction because the replace call, the listener hookup and the
        // title check below all read the fragment back from the activity.
        activity.devicesFragment = newDevFragment

        val fragmentManager = activity.supportFragmentManager
        fragmentManager.beginTransaction().run {
            setCustomAnimations(animationEndToStart, animationEndToStartExit)
            replace(com.zenlero.pro.R.id.content_block, activity.devicesFragment!!)
            // commitAllowingStateLoss lets the swap proceed even after the activity has saved its
            // state, though such a change is not restored later.
            commitAllowingStateLoss()
        }

        activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
        activity.findViewById<FloatingActionButton>(R.id.fab).show()
        activity.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            activity.run {
                checkEnabledStateOfMenuItems()
                bottomMenuAdapter.setList(fabMenuList)
                bottomMenuCurrentItem?.visibility = View.GONE
                bottomSheetDialog.show()
            }
        }
        activity.checkIconState()
        activity.devicesFragment?.setDeviceListAdapterListener(activity.mDeviceListAdapterListener)
        // At the root the title is the current account name, otherwise the tree item's name; the
        // !! throws if the activity holds no fragment.
        activity.supportActionBar?.title = if (activity.devicesFragment?.isRoot()!!)
            settings.currentAccount else treeItem.name
    }
}
