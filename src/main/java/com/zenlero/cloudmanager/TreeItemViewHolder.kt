package com.zenlero.cloudmanager

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.devicetree.TreeItem

/**
 * A row of the device tree. testForceTapOnItem reports a tap on any item as if its row was
 * tapped.
 */
class TreeItemViewHolder(val view: View, private val onTap: (TreeItem) -> Unit) : RecyclerView.ViewHolder(view) {
    fun testForceTapOnItem(item: TreeItem) = onTap(item)
}
