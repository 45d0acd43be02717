package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Each item pairs a channel index with its name; a tap reports the index, not the position.
 */
class ChooseChannelAdapter(val context: Context, var menuItems: List<Pair<Int, String>>) :
    RecyclerView.Adapter<ChooseChannelAdapter.MyViewHolder>() {

    interface OnChooseChannelClickedListener {
        fun onMenuClicked(index: Int)
    }

    private var mOnChooseChannelClickedListener: OnChooseChannelClickedListener? = null

    fun setOnChooseChannelClickedListener(listener: OnChooseChannelClickedListener) {
        mOnChooseChannelClickedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.choose_channel_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]
        holder.view.findViewById<TextView>(R.id.title).text = item.second
        holder.view.setOnClickListener {
            mOnChooseChannelClickedListener?.onMenuClicked(item.first)
        }
    }

    override fun getItemCount() = menuItems.size

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
