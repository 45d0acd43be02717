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
import com.zenlero.cloudmanager.TreeItemViewHolder

/**
 * Lists the children of treeItem (folders, devices and views) for the device tree. A tap and a
 * long press on a row go to the listener.
 */
class DeviceListAdapter(val activity: Activity, treeItem: TreeItem) : RecyclerView.Adapter<TreeItemViewHolder>() {

    var currentRoot: TreeItem? = treeItem
    private var listener: DeviceListAdapterListener? = null

    val isRoot: Boolean
        get() = currentRoot != null && currentRoot!!.parent == null

    fun setDeviceListAdapterListener(deviceListAdapterListener: DeviceListAdapterListener) {
        listener = deviceListAdapterListener
    }

    override fun getItemCount(): Int = currentRoot?.children?.size ?: 0

    override fun getItemViewType(position: Int): Int = if (currentRoot!!.children[position] is FolderItem) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TreeItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(if (viewType == 1) R.layout.folder_item else R.layout.device_item_checkbox, parent, false)
        return TreeItemViewHolder(view) { listener?.onTap(it) }
    }

    override fun onBindViewHolder(holder: TreeItemViewHolder, position: Int) {
        val item = currentRoot!!.children[position]
        holder.view.findViewById<TextView>(R.id.name).text = item.name
        holder.view.findViewById<View>(R.id.device_checkbox)?.visibility = View.GONE
        val online = when (item) {
            is CloudDeviceItem -> item.isOnline
            is TuyaDeviceItem -> item.isOnline
            else -> true
        }
        holder.view.findViewById<ImageView>(R.id.deviceIcon).apply {
            setImageResource(when {
                item is FolderItem -> R.drawable.folder
                item is ViewItem || item is CloudViewItem -> R.drawable.view
                item is DeviceItem && item.deviceType == DeviceType.IPCAM.type -> R.drawable.camera1
                item is DeviceItem && item.deviceType == DeviceType.INTERCOM.type -> R.drawable.intercom
                item is DeviceItem && item.deviceType == DeviceType.TERMINAL.type -> R.drawable.terminal
                item is DeviceItem && item.deviceType == DeviceType.DVR.type -> R.drawable.recorder1
                else -> R.drawable.unknowndevice1
            })
            setColorFilter(ContextCompat.getColor(activity,
                if (online) R.color.drawable_default_color else R.color.drawable_disable_color))
        }
        val row = holder.view.findViewById<View>(R.id.tree_item)
        row.setOnClickListener { listener?.onTap(item) }
        row.setOnLongClickListener {
            listener?.onLongTouch(item)
            true
        }
    }
}
