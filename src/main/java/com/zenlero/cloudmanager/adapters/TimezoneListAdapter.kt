/*
 * Binds timezone items to RecyclerView rows from a filtered list that every position-based call
 * reads, while listItems stays the full source for filtering. setList replaces both lists, and
 * filter rebuilds only the filtered one. selectChild and scrollTo search names in the filtered
 * list, so their indexes match the visible rows. Row taps go to the listener set with
 * setOnTimezoneListItemClicked.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

class TimezoneListAdapter(context: Context, listItems: List<TimezoneListItem> = mutableListOf()) :
    RecyclerView.Adapter<TimezoneListAdapter.MyViewHolder>() {

    interface OnTimezoneListItemClicked {
        fun onClicked(item: TimezoneListItem)
    }

    data class TimezoneListItem(
        val name: String,
        var selected: Boolean = false
    )

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Layout params captured when the holder is created; onBindViewHolder puts them back on
         * every bind, so a reused row gets its inflated params again.
         */
        val params = view.layoutParams
    }

    val context = context
    var listItems = listItems
    private var mRecyclerView: RecyclerView? = null
    val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
    /**
     * Holds the same item objects as listItems even after filter, so selected flags set through
     * this list show in the full list too.
     */
    private var filteredListItem = listItems

    private var mOnTimezoneListItemClicked: OnTimezoneListItemClicked? = null

    fun setOnTimezoneListItemClicked(onTimezoneListItemClicked: OnTimezoneListItemClicked) {
        mOnTimezoneListItemClicked = onTimezoneListItemClicked
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.timezone_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = filteredListItem[position]
        holder.itemView.visibility = View.VISIBLE
        holder.itemView.layoutParams = holder.params
        val title = holder.view.findViewById<TextView>(R.id.title)
        val menuItem = holder.view.findViewById<ConstraintLayout>(R.id.menu_item)
        title.text = item.name
        menuItem.isSelected = item.selected
        // The listener field is read at click time, so a listener set after binding still receives
        // taps.
        menuItem.setOnClickListener {
            mOnTimezoneListItemClicked?.onClicked(item)
        }
    }

    /**
     * Marks the row at index selected, clears every other selected row and notifies each row that
     * changed. Example: with row 0 selected, selectChild(2) clears row 0, notifies 0, then
     * notifies 2. An out-of-range index, such as -1 for a missing name, changes nothing.
     */
    private fun selectChild(index: Int) {
        if (filteredListItem.size > index && index >= 0) {
            filteredListItem[index].selected = true
            for ((i, item) in filteredListItem.withIndex()) {
                if (item.selected && i != index) {
                    filteredListItem[i].selected = false
                    notifyItemChanged(i)
                }
            }
            notifyItemChanged(index)
        }
    }

    override fun getItemCount() = filteredListItem.size

    fun setList(menuItems: List<TimezoneListItem>) {
        listItems = menuItems
        filteredListItem = menuItems
        notifyDataSetChanged()
    }

    fun selectChild(menuName: String) {
        val index = filteredListItem.indexOfFirst {
            it.name == menuName
        }
        selectChild(index)
    }

    fun filter(pattern: String) {
        filteredListItem = listItems.filter {
            // Case-insensitive substring match, so "ber" keeps "Europe/Berlin"; an empty pattern
            // keeps every item.
            it.name.lowercase().contains(pattern.lowercase())
        }.toMutableList()
        notifyDataSetChanged()
    }

    fun scrollTo(menuName: String) {
        val index = filteredListItem.indexOfFirst {
            it.name == menuName
        }
        // A found row is placed 20 pixels below the top; an unknown name scrolls back to the first
        // row.
        if (index >= 0) {
            layoutManager.scrollToPositionWithOffset(index, 20)
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0)

        }
    }
}
