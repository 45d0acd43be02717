/*
 * Feeds a RecyclerView with either the children of a tree node (devices and folders) or, when
 * given a single device, one row per channel of that device. The constructor builds the row list
 * once and marks each device row selected by looking up a DevChannels pair in selectedDevices.
 * Binding picks a layout per item kind, draws the icon, name and checkbox state, and wires the
 * row's click handlers. A tap toggles the checkbox for selectable devices and reports onTap with
 * the row's channel, unless the device is filtered out by sdkType or is shared. A long press
 * reports onLongTouch unless the item's full name was excluded.
 */
package com.zenlero.cloudmanager.devicetree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper

/**
 * An empty filteredUDIDList disables sdkType filtering on tap; otherwise only devices whose
 * sdkType is in the list can be toggled.
 */
class DeviceAndFolderListAdapter(val ctx: Context, val treeItem: TreeItem, val selectedDevices: List<DevChannels>, var filteredUDIDList: ArrayList<Int> = ArrayList<Int>()) : RecyclerView.Adapter<DeviceAndFolderListAdapter.MyViewHolder>() {

    private var context = ctx
    private var data: List<TreeItem>
    private var mDeviceAndFolderListAdapterListener: DeviceAndFolderListAdapterListener? = null
    private val viewBinderHelper: ViewBinderHelper = ViewBinderHelper()
    /**
     * Only read by isRoot.
     */
    var currentRoot: TreeItem? = treeItem
    /**
     * Full names of items whose long press is ignored.
     */
    var excludeItems : MutableList<String> = ArrayList()

    private var isLongTouchPressed = false

    /**
     * Fixed at construction: true means each row is a channel of one device and the row position
     * is the channel number.
     */
    private val isDevChannelsMode: Boolean

    init {
        isDevChannelsMode = treeItem is DeviceItem

        if(isDevChannelsMode) {
            val treeDevice = treeItem as DeviceItem

            // A device with 0 channels produces an empty list.
            val item_count = treeDevice.channels

            // One copy of the device per channel
            val dataTmp = ArrayList<TreeItem>()
            for(ch in 0 until item_count) {
                // Keeps the cloud subclass so binding can cast to CloudDeviceItem and read its
                // cameras.
                val dataItem = if(treeDevice is CloudDeviceItem) CloudDeviceItem() else DeviceItem()
                dataItem.copyFrom(treeDevice)
                dataTmp.add(dataItem)
            }
            data = dataTmp
        } else {
            data = treeItem.getDeviceAndFolderList()
        }

        for((index, item) in data.withIndex())
        {
            if(item is DeviceItem) {
                if(isDevChannelsMode) {
                    // The row index is the channel, so row 2 is selected when selectedDevices
                    // holds this device with channel 2 or with channel -1.
                    item.selected = selectedDevices.contains(DevChannels(item, index))
                } else {
                    // Tree rows are matched as channel 0, so an entry for channel 0 or -1 marks
                    // the device.
                    item.selected = selectedDevices.contains(DevChannels(item, 0))
                }
            }
        }

        // At most one swipe row can be open at a time.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    fun setFolderListAdapterListener(deviceAndFolderListAdapterListener: DeviceAndFolderListAdapterListener) {
        mDeviceAndFolderListAdapterListener = deviceAndFolderListAdapterListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View
        // 0 is a device row, 1 a folder row; type -1 falls back to the device layout.
        view = when (viewType) {
            0 -> LayoutInflater.from(parent.context).inflate(R.layout.device_item_checkbox, parent, false)
            1 -> LayoutInflater.from(parent.context).inflate(R.layout.folder_item, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.device_item_checkbox, parent, false)
        }
        return MyViewHolder(view)
    }

    private var mRecyclerView: RecyclerView? = null
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        
        return when (item) {
            is DeviceItem -> 0
            is FolderItem -> 1
            else -> -1
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = data[position]
        // Stays -1 except in channel mode, so taps in tree mode report channel -1.
        var channel = -1
        holder.view.findViewById<TextView>(R.id.name).setText(item.name)
        val name = holder.view.findViewById<TextView>(R.id.name)
        name.setTextColor(ContextCompat.getColor(context, R.color.general_text_color_1))

        if(isDevChannelsMode) {
            val checkbox = holder.view.findViewById<CheckBox>(R.id.device_checkbox)
            // Hands the checkbox's touches to the row container and returns its result, so the
            // row's click handler does the toggling instead of the checkbox itself.
            checkbox.setOnTouchListener { _, event -> holder.view.findViewById<RelativeLayout>(R.id.tree_item).onTouchEvent(event) }

            val deviceIcon = holder.view.findViewById<ImageView>(R.id.deviceIcon)

            deviceIcon.setImageResource(R.drawable.camera1)
            deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.drawable_default_color))


            checkbox.visibility = View.VISIBLE
            // The cast holds because channel-mode data contains only device copies.
            checkbox.isChecked = (item as DeviceItem).selected

            val cloudDevice = item is CloudDeviceItem


            // Cloud rows take the name of cameras[position], which needs at least as many cameras
            // as channels; other rows get the camera label plus a 1-based number, e.g. position 0
            // becomes "... 1".
            name.text = if(cloudDevice) (item as CloudDeviceItem).cameras[position].camera_name else "${context.getString(R.string.devices_create_view_camera)} ${position + 1}"

            channel = position

        } else if(item is DeviceItem) {
            val checkbox = holder.view.findViewById<CheckBox>(R.id.device_checkbox)
            val arrow = holder.view.findViewById<ImageView>(R.id.device_arrow)
            checkbox.setOnTouchListener { _, event -> holder.view.findViewById<RelativeLayout>(R.id.tree_item).onTouchEvent(event) }

            val deviceIcon = holder.view.findViewById<ImageView>(R.id.deviceIcon)

            // Devices that are neither cloud nor Tuya items are drawn as online.
            val isOnline = if(item is CloudDeviceItem) (item as CloudDeviceItem).isOnline else if(item is TuyaDeviceItem) (item as TuyaDeviceItem).isOnline else true

            val typeInt = item.deviceType

            if (typeInt == DeviceType.DVR.type) {
                deviceIcon.setImageResource(R.drawable.recorder1)
            } else if (typeInt == DeviceType.IPCAM.type) {
                deviceIcon.setImageResource(R.drawable.camera1)
            } else {
                deviceIcon.setImageResource(R.drawable.unknowndevice1)
            }
            deviceIcon.setColorFilter(ContextCompat.getColor(context, if(isOnline) R.color.drawable_default_color else R.color.drawable_disable_color))

            checkbox.visibility = View.VISIBLE
            arrow.visibility = View.GONE
            checkbox.isChecked = item.selected

            // Переходим на головное устройство
            if (item.deviceType == DeviceType.DVR.type) {
                // DVR rows show an arrow instead of a checkbox; the arrow is highlighted when any
                // channel of this device is in selectedDevices, because channel -1 matches every
                // channel.
                checkbox.visibility = View.GONE
                arrow.setVisibility(View.VISIBLE)
                deviceIcon.setImageResource(R.drawable.recorder1)

                if (selectedDevices.contains(DevChannels(item, -1))) {
                    arrow.setColorFilter(ContextCompat.getColor(context, R.color.drawable_default_color))
                } else {
                    arrow.setColorFilter(ContextCompat.getColor(context, R.color.drawable_disable_color))
                }
            }

            name.text = item.name
        } else if (item is FolderItem) {
            val deviceIcon = holder.view.findViewById<ImageView>(R.id.deviceIcon)
            deviceIcon.setImageResource(R.drawable.folder)
            deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.drawable_default_color))
        }

        holder.view.findViewById<RelativeLayout>(R.id.tree_item).setOnClickListener { view ->
            var selected = false
            if (item is DeviceItem) {
                val deviceItem = item
                // Only single-channel devices and channel rows toggle; a multi-channel device in
                // tree mode just reports the tap with selected false and channel -1.
                if (deviceItem.channels == 1 || channel >= 0) {
                    // Фильтруем список входящих udid
                    // В том числе проверяем на то, расшаренное это устройство или нет
                    if (filteredUDIDList.isNotEmpty() && !filteredUDIDList.contains(deviceItem.sdkType)) {
                        return@setOnClickListener  // Дроп на неподдерживаемое устройство
                    }
                    if (deviceItem is CloudDeviceItem && deviceItem.isShared) {
                        return@setOnClickListener // Это шаренное устройство - дроп.
                    }

                    val checkbox = holder.view.findViewById<CheckBox>(R.id.device_checkbox)
                    // The checkbox's new state is copied into the item, so rebinding and
                    // clearCheckboxes see the same value.
                    checkbox.isChecked = !checkbox.isChecked
                    selected = checkbox.isChecked
                    deviceItem.selected = selected
                }
            }

            // Folders and non-toggled devices report selected as false.
            if (mDeviceAndFolderListAdapterListener != null) mDeviceAndFolderListAdapterListener!!.onTap(item, selected, channel)
        }

        holder.view.findViewById<RelativeLayout>(R.id.tree_item).setOnLongClickListener { v: View? ->
            if (!excludeItems.contains(item.fullName())) {
                isLongTouchPressed = true
                if (mDeviceAndFolderListAdapterListener != null) mDeviceAndFolderListAdapterListener!!.onLongTouch(item)
            }
            // Returning true consumes the long press, so the click handler does not also run.
            true
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var swipeLayout: SwipeRevealLayout

        init {
            // get the reference of item view's
            swipeLayout = itemView.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
            // Dragging is locked, so rows cannot be swiped open by the user.
            swipeLayout.setLockDrag(true)
        }
    }

    fun isRoot(): Boolean {
        // The root is a node without a parent; a null currentRoot is not a root.
        return currentRoot != null && currentRoot!!.parent == null
    }

    fun excludeItem(item: TreeItem) {
        excludeItems.add(item.fullName())
        // Rebinds every row so the exclusion applies to rows already shown.
        notifyDataSetChanged()
    }

    /**
     * Only the model changes; checkboxes on screen update on the next bind.
     */
    fun clearCheckboxes() {
        data.forEach {
            if(it is DeviceItem) {
                it.selected = false
            }
        }
    }
}
