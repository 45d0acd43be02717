package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

/**
 * Shows a month and its consumption per row, the value with two decimals.
 */
class ConsumptionYearAdapter(val context: Context) :
    RecyclerView.Adapter<ConsumptionYearAdapter.MyViewHolder>() {

    data class ConsumptionYearItem(val month: String, val consumptionValue: Double)

    private var menuItems: List<ConsumptionYearItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.consumption_year_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]
        holder.view.findViewById<TextView>(R.id.title).text = item.month
        holder.view.findViewById<TextView>(R.id.value).text = String.format("%.2f", item.consumptionValue)
    }

    override fun getItemCount() = menuItems.size

    fun setList(menuItems: List<ConsumptionYearItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
