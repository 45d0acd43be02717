package com.zenlero.cloudmanager.devicetree

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Lists the folders under treeItem. Subclasses decide where a folder is added or removed.
 * Excluded items (by full name, cloud items by their cloud id) are shown greyed and ignore taps and long presses.
 */
abstract class FolderListAdapterAbstract(val context: Activity, treeItem: TreeItem) :
    RecyclerView.Adapter<FolderListAdapterAbstract.FolderViewHolder>() {

    class FolderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    var currentRoot: TreeItem? = treeItem
    private var data: List<TreeItem> = treeItem.getFolderList()
    private val excludeItems = mutableListOf<String>()
    private var listener: FolderListAdapterListener? = null

    /**
     * Returns the new item's row, or -1 when it is not known yet.
     */
    abstract fun addItem(item: TreeItem): Int

    abstract fun removeItem(item: TreeItem)

    fun setData(list: List<TreeItem>) {
        data = list
    }

    fun setFolderListAdapterListener(folderListAdapterListener: FolderListAdapterListener) {
        listener = folderListAdapterListener
    }

    fun isRoot(): Boolean = currentRoot != null && currentRoot!!.parent == null

    /** Cloud child folders carry no path of their own, so they are told apart by their cloud id. */
    private fun key(item: TreeItem) = if (item.cloudID > 0) "#${item.cloudID}" else item.fullName()

    fun excludeItem(item: TreeItem) {
        excludeItems.add(key(item))
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder =
        FolderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.folder_item, parent, false))

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val item = data[position]
        val excluded = excludeItems.contains(key(item))
        holder.view.findViewById<TextView>(R.id.name).text = item.name
        holder.view.findViewById<ImageView>(R.id.deviceIcon).apply {
            setImageResource(R.drawable.folder)
            setColorFilter(ContextCompat.getColor(context,
                if (excluded) R.color.drawable_disable_color else R.color.drawable_default_color))
        }
        val row = holder.view.findViewById<View>(R.id.tree_item)
        row.setOnClickListener { if (!excluded) listener?.onTap(item) }
        row.setOnLongClickListener {
            if (!excluded) listener?.onLongTouch(item)
            true
        }
    }
}
