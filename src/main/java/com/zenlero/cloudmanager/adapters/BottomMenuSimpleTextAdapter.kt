/*
 * Shows a list of plain strings, one title per row, and reports a tapped row by calling onChosen
 * with its position and text. setList replaces the strings and redraws all rows.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R

class BottomMenuSimpleTextAdapter(val context: Context, var menuItems: List<String>)
                             : RecyclerView.Adapter<BottomMenuSimpleTextAdapter.MyViewHolder>()
{
    private var mRecyclerView: RecyclerView? = null
    /**
     * Defaults to a no-op, so taps do nothing until a caller assigns a handler; each click reads
     * the current value, so reassigning takes effect without rebinding.
     */
    var onChosen = { idx: Int, text: String -> }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bottom_menu_simple_text_item, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val text = menuItems.get(position)
        val textView = holder.view.findViewById<AppCompatTextView>(R.id.title)
        textView.text = text
        holder.view.setOnClickListener {
            // Passes both the bound position and string, e.g. tapping the second row of ["A", "B"]
            // calls onChosen(1, "B").
            onChosen.invoke(position, text)
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * Takes an ArrayList although the stored property is a List; replaces the strings and rebinds
     * every row.
     */
    fun setList(menuItems: ArrayList<String>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }
}
