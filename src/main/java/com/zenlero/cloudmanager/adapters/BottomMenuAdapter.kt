/*
 * Displays menu rows, each with an icon and a title, whose text color and icon tint follow the
 * item's enabled flag. Icon tinting is applied only when forceTint is true; otherwise the drawable
 * keeps its own colors. Taps on enabled rows report the item's uniqueID rather than its position
 * to the registered listener, and taps on disabled rows do nothing. setList replaces the items and
 * redraws every row.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.setTintColorListCompat

class BottomMenuAdapter(ctx: Context, menuItems: List<MenuItem>, var forceTint: Boolean = true)
                             : RecyclerView.Adapter<BottomMenuAdapter.MyViewHolder>() {
    /**
     * Current items, read by getItemCount and onBindViewHolder and replaced as a whole by setList.
     */
    private var data = menuItems
    private var context = ctx
    private var mRecyclerView: RecyclerView? = null
    private var mOnMenuClickedListener: OnMenuClickedListener? = null
    var doNotChangeIconColor = false

    interface OnMenuClickedListener {
        fun onMenuClicked(uniqueID: Int)
    }

    fun setOnMenuClickedListener(onMenuClickedListener: OnMenuClickedListener) {
        mOnMenuClickedListener = onMenuClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    }

    /**
     * uniqueID is the value the click listener receives, so callers identify the chosen action by
     * it rather than by row order; enabled defaults to true.
     */
    data class MenuItem(var name: String, @DrawableRes val icon: Int, val uniqueID: Int, var enabled: Boolean = true)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                   .inflate(R.layout.bottom_menu_item, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = data.get(position)

        val textView = holder.view.findViewById<TextView>(R.id.title)
        val imageView = holder.view.findViewById<AppCompatImageView>(R.id.icon)
        val menuItemLayout = holder.view.findViewById<ConstraintLayout>(R.id.menu_item)

        textView.text = item.name
        imageView.setImageResource(item.icon)

        // Disabled items use a separate color: enabled=false picks
        // bottom_menu_text_color_disabled, otherwise bottom_menu_text_color.
        val textColor =
            if (!item.enabled)
                ContextCompat.getColor(context, R.color.bottom_menu_text_color_disabled)
            else
                ContextCompat.getColor(context, R.color.bottom_menu_text_color)

        val drawableColor = if (!item.enabled)
            ContextCompat.getColorStateList(context, R.color.drawable_disable_color)
        else
            ContextCompat.getColorStateList(context, R.color.drawable_default_color)

        textView.setTextColor(textColor)

        // With forceTint false, drawableColor is computed but not applied, so the icon looks the
        // same whether enabled or not.
        if (forceTint) {
            setTintColorListCompat(
                imageView,
                drawableColor!!
            )
        }

        // The listener sits on the inner menu_item layout, not the row root; the enabled check
        // runs at click time against the item bound here, so disabled rows swallow taps.
        menuItemLayout.setOnClickListener {
            if (item.enabled)
                mOnMenuClickedListener?.onMenuClicked(item.uniqueID)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Replaces every item and rebinds all rows; no per-item diff is computed.
     */
    fun setList(menuItems: List<MenuItem>) {
        this.data = menuItems
        notifyDataSetChanged()
    }
}
