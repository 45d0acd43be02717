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
 * Shows each device type with its picture; a tap reports the item's string id.
 */
class ChooseDeviceTypeAdapter(
    val context: Context,
    val items: List<ChooseDeviceTypeItem>,
    val listener: ChooseDeviceTypeAdapterListener
) : RecyclerView.Adapter<ChooseDeviceTypeAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.choose_device_type_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = items[position]
        holder.view.findViewById<TextView>(R.id.title).setText(item.textID)
        holder.view.findViewById<ImageView>(R.id.icon).setImageResource(item.imageID)
        holder.view.setOnClickListener {
            listener.onTap(item.textID)
        }
    }

    override fun getItemCount() = items.size

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
