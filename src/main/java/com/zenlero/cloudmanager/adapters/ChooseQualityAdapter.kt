package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Lists stream qualities by their labels; a tap reports the item's QualityType.
 */
class ChooseQualityAdapter(val context: Context, var menuItems: List<QualityItem>) :
    RecyclerView.Adapter<ChooseQualityAdapter.MyViewHolder>() {

    /**
     * HD is the main stream, SUB the lower quality sub stream.
     */
    enum class QualityType {
        HD,
        SUB
    }

    data class QualityItem(val type: QualityType, val name: String)

    interface OnChooseQualityClickedListener {
        fun onMenuClicked(quality: QualityType)
    }

    private var mOnChooseQualityClickedListener: OnChooseQualityClickedListener? = null

    fun setOnChooseQualityClickedListener(listener: OnChooseQualityClickedListener) {
        mOnChooseQualityClickedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.choose_quality_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]
        holder.view.findViewById<TextView>(R.id.title).text = item.name
        holder.view.setOnClickListener {
            mOnChooseQualityClickedListener?.onMenuClicked(item.type)
        }
    }

    override fun getItemCount() = menuItems.size

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
