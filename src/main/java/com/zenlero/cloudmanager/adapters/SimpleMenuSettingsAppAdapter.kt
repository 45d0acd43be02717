/*
 * Lists app settings entries as single text rows, using the same simple_menu_item layout as the
 * general settings list, and hands a tapped entry to the listener given at construction. The items
 * are fixed when the adapter is built, so binding only reads the entry at a position, shows its
 * name and attaches the tap handler to the whole row.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.ViewBinderHelper

class SimpleMenuSettingsAppAdapter(
    val ctx: Context,
    val items: List<SettingsAppItem>,
    val settingsAppItemAdapterListener: SettingsAppItemAdapterListener
) :
    RecyclerView.Adapter<SimpleMenuSettingsAppAdapter.MyViewHolder>() {

    private val viewBinderHelper = ViewBinderHelper()

    init {
        viewBinderHelper.setOpenOnlyOne(true)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.simple_menu_item,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val settingsItem = items[position]
        holder.view.findViewById<TextView>(R.id.settings_name).text = settingsItem.name
        // The listener is set again on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.view.setOnClickListener {
            settingsAppItemAdapterListener.onTap(settingsItem)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
