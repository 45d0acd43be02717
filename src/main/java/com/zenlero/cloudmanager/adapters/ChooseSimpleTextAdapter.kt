package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Shows each string as a row; a tap reports the row's text.
 */
class ChooseSimpleTextAdapter(val context: Context, var menuItems: List<String>) :
    RecyclerView.Adapter<ChooseSimpleTextAdapter.MyViewHolder>() {

    interface OnChooseStringItemListener {
        fun onMenuClicked(text: String)
    }

    private var mOnChooseStringItemListener: OnChooseStringItemListener? = null

    fun setOnChooseStringItemListener(listener: OnChooseStringItemListener) {
        mOnChooseStringItemListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.choose_simple_text_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val text = menuItems[position]
        holder.view.findViewById<TextView>(R.id.title).text = text
        holder.view.setOnClickListener {
            mOnChooseStringItemListener?.onMenuClicked(text)
        }
    }

    override fun getItemCount() = menuItems.size

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
