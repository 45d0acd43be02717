/*
 * Renders a list of channels as rows with a name, a switch showing whether that channel's alarm
 * settings report it armed, and a divider between rows. Alarm settings can arrive after the list:
 * setAlarmSettings finds the row by cloudID, stores the response on the item and redraws only that
 * row, while setList swaps the whole list and redraws everything. A tap on a row hands its
 * position to the registered listener, which can read the item back with getItem.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudapi.json.GetCameraAlarmsSettingsResponse
import com.zenlero.cloudmanager.R

class ArmChannelsAdapter(val context: Context, var menuItems: List<ArmChannelsItem>) :
                        RecyclerView.Adapter<ArmChannelsAdapter.MyViewHolder>() {

    /**
     * Null until setOnChooseChannelClickedListener is called; taps before that are dropped by the
     * safe call in onBindViewHolder.
     */
    private var mOnArmChannelClickedListener: OnArmChannelClickedListener? = null
    private var mRecyclerView: RecyclerView? = null

    interface OnArmChannelClickedListener {
        fun onArmClicked(index: Int)
    }

    fun setOnChooseChannelClickedListener(onArmChannelClickedListener: OnArmChannelClickedListener) {
       mOnArmChannelClickedListener = onArmChannelClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    }

    /**
     * getCameraAlarmsSettingsResponse stays null until settings for this cloudID are stored
     * through setAlarmSettings.
     */
    data class ArmChannelsItem(var name: String, var cloudID: Long, var getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse?)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                   .inflate(R.layout.arm_device_item, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems.get(position)

        val textView = holder.view.findViewById<AppCompatTextView>(R.id.text)
        val divider = holder.view.findViewById<FrameLayout>(com.zenlero.pro.R.id.divider)
        val armSwitcher = holder.view.findViewById<SwitchCompat>(R.id.arm_switcher)

        // A missing response counts as not armed, so the switch shows off until settings for the
        // item arrive.
        armSwitcher.isChecked = item.getCameraAlarmsSettingsResponse?.is_armed ?: false

        textView.text = item.name
        // Hides the divider only on the last row: with 3 items, positions 0 and 1 satisfy 2 >
        // position and show it, while position 2 hides it.
        divider.visibility = if(menuItems.size - 1 > position) View.VISIBLE else View.GONE
        holder.view.setOnClickListener {
            // Sends the position captured when this row was bound, not the item itself.
            mOnArmChannelClickedListener?.onArmClicked(position)
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    fun setList(menuItems: ArrayList<ArmChannelsItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    fun setAlarmSettings(cloudID: Long, getCameraAlarmsSettingsResponse: GetCameraAlarmsSettingsResponse) {
        // indexOfFirst returns -1 when no item has this cloudID, so settings for unknown IDs are
        // ignored; with duplicate IDs only the first match is updated.
        val position = menuItems.indexOfFirst { it.cloudID == cloudID }

        if (position >=0 ) {
            menuItems[position].getCameraAlarmsSettingsResponse = getCameraAlarmsSettingsResponse
            notifyItemChanged(position)
        }
    }

    // Negative indices yield an empty placeholder item
    fun getItem(index: Int): ArmChannelsItem {
        return if(index >= 0)
            menuItems[index]
        else
            ArmChannelsItem("", 0, null)
    }

    /**
     * Rebinds the row at index so changes made directly to its item are shown.
     */
    fun refreshItem(index: Int) {
        notifyItemChanged(index)
    }
}
