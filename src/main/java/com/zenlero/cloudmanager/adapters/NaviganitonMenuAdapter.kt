/*
 * A RecyclerView adapter that draws a navigation menu from a mutable list of NavigationMenuItem
 * records. Each bind reads one item's flags to set its title, icon, selection state, divider,
 * background and badge. The setters, by index or by name, change item fields in place and then
 * notify the adapter so only that row is bound again. Clicking a row marks it as the single
 * selected row if it is selectable, then passes its uniqueID and name to the registered listener.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R

class NaviganitonMenuAdapter(val context: Context, var menuItems:MutableList<NavigationMenuItem>) : RecyclerView.Adapter<NaviganitonMenuAdapter.MyViewHolder>() {
    private var mOnNavigationMenuClickedListener: OnNavigationMenuClickedListener? = null
    private var mRecyclerView: RecyclerView? = null

    /**
     * The bind reads these flags. error wins over warning, errorText is shown only for a warning,
     * and visible false collapses the row.
     */
    data class NavigationMenuItem (val name:String, val icon:Int, val uniqueID:Int, var selected:Boolean = false, var darkBackground:Boolean = false, var showBottomDivider:Boolean = false, var error:Boolean=false, var errorText:String="", var warning:Boolean=false, val selectable:Boolean=true, var visible:Boolean = true)

    fun setOnMenuClickedListener(onNavigationMenuClickedListener: OnNavigationMenuClickedListener) {
        mOnNavigationMenuClickedListener = onNavigationMenuClickedListener
    }

    interface OnNavigationMenuClickedListener {
        /**
         * The adapter always passes the item's name as data.
         */
        fun onMenuClicked(uniqueID: Int, data: String = "")
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.navigation_menu_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]
        // Hidden items collapse to zero size
        if (!item.visible) {
            holder.itemView.visibility = View.GONE
            // Zero-size params stop the row from taking any space, as well as hiding it.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0,0)
            return
        }

        holder.itemView.visibility = View.VISIBLE
        // Holders are reused between hidden and visible items, so the params saved at inflation
        // have to be put back here. Without this, a reused collapsed holder would stay at 0x0.
        holder.itemView.layoutParams = holder.params
        val title = holder.view.findViewById<TextView>(R.id.title)
        val icon = holder.view.findViewById<ImageView>(R.id.icon)
        val menu_item = holder.view.findViewById<ConstraintLayout>(R.id.menu_item)
        val layout = holder.view.findViewById<ConstraintLayout>(R.id.layout)
        val bottom_divider = holder.view.findViewById<FrameLayout>(R.id.bottom_divider)
        val errorBlock = holder.view.findViewById<RelativeLayout>(com.zenlero.pro.R.id.error_block)
        val errorText = holder.view.findViewById<TextView>(com.zenlero.pro.R.id.error_text)
        val errorImage = holder.view.findViewById<ImageView>(R.id.error_image)

        title.text = item.name
        icon.setImageResource(item.icon)
        menu_item.isSelected = item.selected
        bottom_divider.visibility = if (item.showBottomDivider) View.VISIBLE else View.GONE

        menu_item.setOnClickListener {
            // adapterPosition is read at click time because inserts can shift rows after binding.
            // It can be -1, and selectChild ignores that.
            if (item.selectable) selectChild(holder.adapterPosition)
            mOnNavigationMenuClickedListener?.onMenuClicked(item.uniqueID, item.name)
        }

        layout.setBackgroundResource(if (item.darkBackground) R.color.navigation_view_logo_background else R.color.navigation_view_background)

        // If both error and warning are set, the error branch wins and the badge shows "!".
        // setError and setNotification each clear the other flag, so normally only one is set.
        if (item.error) {
            title.setTextColor(ContextCompat.getColor(context, R.color.general_text_color_1))
            icon.setColorFilter(ContextCompat.getColor(context, R.color.navigation_view_icon_color))
            errorText.text = "!"
            errorText.visibility = View.VISIBLE
            errorBlock.visibility = View.VISIBLE
            errorImage.setImageResource(R.drawable.newsmarker_icon)
        } else if (item.warning) {
            title.setTextColor(ContextCompat.getColor(context, R.color.general_text_color_1))
            icon.setColorFilter(ContextCompat.getColor(context, R.color.navigation_view_icon_color))
            errorText.text = item.errorText
            errorText.visibility = View.VISIBLE
            errorBlock.visibility = View.VISIBLE
            errorImage.setImageResource(R.drawable.newsmarker_icon)
        } else {
            title.setTextColor(ContextCompat.getColor(context, R.color.general_text_color_1))
            icon.setColorFilter(ContextCompat.getColor(context, R.color.navigation_view_icon_color))
            errorText.text = ""
            errorText.visibility = View.GONE
            errorBlock.visibility = View.GONE
            errorImage.setImageResource(R.drawable.newsmarker_icon)
        }
    }

    /**
     * Keeps the selection to a single row. It selects the target, then clears and rebinds every
     * other selected row. Example: if row 2 is selected and row 4 is clicked, row 4 becomes true,
     * row 2 becomes false, then rows 2 and 4 are notified. An out-of-range index changes nothing.
     */
    private fun selectChild(index: Int) {
        if (menuItems.count() > index) {
            if (index >= 0) {
                menuItems[index].selected = true
                menuItems.forEachIndexed { i, menuItem ->
                    if (menuItem.selected && i != index) {
                        menuItems[i].selected = false
                        notifyItemChanged(i)
                    }
                }
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int {
        return menuItems.count()
    }

    fun setList(menuItems: MutableList<NavigationMenuItem>) {
        // The adapter keeps the caller's list itself, so later setters change that same list.
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These are the params the inflater set from the parent (inflated with attachToRoot
         * false). They are kept so a collapsed row can be restored.
         */
        val params = view.layoutParams
    }

    fun setError(index: Int, state: Boolean) {
        // Turning the error on or off also clears any warning and its text.
        if (menuItems.count() > index && index >= 0) {
            menuItems[index].warning = false
            menuItems[index].errorText = ""
            menuItems[index].error = state
            notifyItemChanged(index)
        }
    }

    fun setNotification(index: Int, state: Boolean, text:String) {
        if (menuItems.count() > index) {
            if (index >= 0) {
                menuItems[index].error = false
                menuItems[index].warning = state
                menuItems[index].errorText = text
                notifyItemChanged(index)
            }
        }
    }

    fun setError(menuName: String, state: Boolean) {
        // indexOfFirst returns -1 when no name matches, and the overload then ignores it. With
        // duplicate names, only the first match changes.
        val index = menuItems.indexOfFirst { it.name == menuName }
        setError(index, state)
    }

    fun setNotification(menuName: String, state: Boolean, text:String) {
        val index = menuItems.indexOfFirst { it.name == menuName }
        setNotification(index, state, text)
    }

    fun setVisible(index: Int, visible: Boolean) {
        if (menuItems.count() > index) {
            if (index >= 0) {
                menuItems[index].visible = visible
                notifyItemChanged(index)
            }
        }
    }

    fun setVisible(menuName: String, visible: Boolean) {
        val index = menuItems.indexOfFirst { it.name == menuName }
        setVisible(index, visible)
    }

    fun addItem(position: Int, item:NavigationMenuItem) {
        // position must be an existing index, so appending at position == size is ignored.
        // Example: with 5 items, positions 0 to 4 insert before that item and 5 does nothing.
        if (!(position < 0 || position >= menuItems.size)) {
            menuItems.add(position, item)
            notifyItemInserted(position)
        }
    }

    /**
     * Selects a row by name and notifies rows just as a click does, but it does not call the
     * listener.
     */
    fun selectChild(menuName: String) {
        val index = menuItems.indexOfFirst { it.name == menuName }
        selectChild(index)
    }
}
