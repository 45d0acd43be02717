package com.zenlero.cloudmanager.devicetree

import android.app.Activity
import com.zenlero.cloudmanager.utils.AppSettings

/**
 * Folders of the local tree: changes are made in the tree held by AppSettings and saved at once.
 */
class FolderListAdapter(activity: Activity, treeItem: TreeItem) : FolderListAdapterAbstract(activity, treeItem) {

    override fun addItem(item: TreeItem): Int {
        val root = currentRoot ?: return -1
        item.parent = root
        root.children.add(item)
        root.sort()
        AppSettings.getInstance(context).saveDevices()
        val folders = root.getFolderList()
        setData(folders)
        val i = folders.indexOf(item)
        notifyItemInserted(i)
        return i
    }

    override fun removeItem(item: TreeItem) {
        val root = currentRoot ?: return
        val i = root.getFolderList().indexOf(item)
        if (i < 0) return
        root.children.remove(item)
        item.parent = null
        AppSettings.getInstance(context).saveDevices()
        setData(root.getFolderList())
        notifyItemRemoved(i)
    }
}
