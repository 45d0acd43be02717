package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Each row has an e-mail and a push toggle. A tap flips that flag of the item, then reports the
 * changed item through onMenuClicked.
 */
class ChooseAlarmEventsAdapter(val context: Context, var menuItems: List<ChooseAlarmEventsItem>) :
    RecyclerView.Adapter<ChooseAlarmEventsAdapter.MyViewHolder>() {

    var onMenuClicked: (ChooseAlarmEventsItem) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.choose_alarm_events_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]
        holder.view.findViewById<TextView>(R.id.title).text = item.text
        val email = holder.view.findViewById<ImageView>(R.id.email_btn)
        val push = holder.view.findViewById<ImageView>(R.id.push_btn)
        email.isSelected = item.email
        push.isSelected = item.push
        email.setOnClickListener {
            item.email = !item.email
            email.isSelected = item.email
            onMenuClicked(item)
        }
        push.setOnClickListener {
            item.push = !item.push
            push.isSelected = item.push
            onMenuClicked(item)
        }
    }

    override fun getItemCount() = menuItems.size

    fun setList(menuItems: List<ChooseAlarmEventsItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    fun selectAllEmail(state: Boolean) {
        menuItems.forEach { it.email = state }
        notifyDataSetChanged()
    }

    fun selectAllPush(state: Boolean) {
        menuItems.forEach { it.push = state }
        notifyDataSetChanged()
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
