/*
 * Lists devices found by a search, each row showing a type icon, IP and MAC text on alternating
 * background colours. addItem appends a device only when no listed item has the same MAC string,
 * and it notifies just the new last position. setList and clearList replace or empty the list and
 * then redraw every row. Row taps report the bound position to the listener set through
 * setOnSearchResultClickedListener.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

@Suppress("unused")
class SearchResultAdapter(var context: Context,
                          var data: MutableList<SearchResultItem> = mutableListOf()
                          ) : RecyclerView.Adapter<SearchResultAdapter.MyViewHolder>() {

    /**
     * type selects the icon: 1 and 2 have their own drawables, and any other value gets the
     * unknown-device image.
     */
    data class SearchResultItem(val type:Int, val ip:String, val mac:String)

    private var mRecyclerView: RecyclerView? = null
    private var mOnSearchResultClickedListener: OnSearchResultClickedListener? = null

    interface OnSearchResultClickedListener {
        fun onClicked(pos: Int)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    fun setOnSearchResultClickedListener(onSearchResultClickedListener: OnSearchResultClickedListener) {
        this.mOnSearchResultClickedListener = onSearchResultClickedListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.search_device_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val d = data[position]

        val icon = holder.view.findViewById<ImageView>(R.id.dev_icon)
        val ip = holder.view.findViewById<TextView>(R.id.ip_text)
        val mac = holder.view.findViewById<TextView>(R.id.mac_text)

        icon.setImageResource(
                when(d.type) {
                    1-> R.drawable.recorder1
                    2-> R.drawable.camera1
                    else->R.drawable.unknowndevice1
                }
        )

        ip.text =  d.ip
        mac.text = d.mac

        // Position parity picks the colour, so position 0 uses the even colour and position 3 the
        // odd one; addItem only appends, so existing rows keep their parity.
        if (position % 2 == 0)
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.add_device_lan_result_even))
        else
            holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.add_device_lan_result_odd))

        // Reports the position captured when the row was bound, not the item, so the listener
        // reads data itself.
        holder.view.setOnClickListener {
            mOnSearchResultClickedListener?.onClicked(position)
        }
    }

    override fun getItemCount() = data.size

    /**
     * Stores the given list itself rather than a copy, so later addItem and clearList calls change
     * the caller's list.
     */
    fun setList(menuItems: MutableList<SearchResultItem>) {
        this.data = menuItems
        notifyDataSetChanged()
    }

    /**
     * Scans every existing item and compares MACs as exact strings, so a differently cased MAC
     * counts as a new device.
     */
    fun addItem(item: SearchResultItem) {
        var unique = true

        data.forEach {
            if (it.mac == item.mac) {
                unique = false
            }
        }

        if (unique) {
            data.add( item )
            // The appended item is always at data.size - 1, the only position notified.
            notifyItemInserted(data.size-1)
        }
    }

    fun clearList() {
        // Empties the backing list in place, including a list handed in through setList or the
        // constructor.
        data.clear()
        notifyDataSetChanged()
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

}
