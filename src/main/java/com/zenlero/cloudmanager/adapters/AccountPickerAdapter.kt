/*
 * Lists account names as one-line rows and hands the tapped row's item to a listener. Every row
 * uses the same layout. Binding sets the name, shows a divider on every row except the last, and
 * attaches the click handler. setList swaps the backing list and redraws all rows.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.ViewBinderHelper

class AccountPickerAdapter(
    val context: Context,
    var menuItems: List<AccountPickerAdapterItem>,
) :
    RecyclerView.Adapter<AccountPickerAdapter.MyViewHolder>() {

    data class AccountPickerAdapterItem(
        val name: String,
    )
    /**
     * Stays null until setOnAccountPickerAdapterItemListener is called, and until then taps are
     * ignored.
     */
    private var mOnAccountPickerAdapterItemListener: OnAccountPickerAdapterItemListener? = null
    private var mRecyclerView: RecyclerView? = null
    private val viewBinderHelper = ViewBinderHelper()

    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    fun interface OnAccountPickerAdapterItemListener {
        fun onMenuClicked(accountAdapterItem: AccountPickerAdapterItem)
    }

    fun setOnAccountPickerAdapterItemListener(onAccountPickerAdapterItemListener: OnAccountPickerAdapterItemListener) {
        this.mOnAccountPickerAdapterItemListener = onAccountPickerAdapterItemListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // viewType is ignored because every row shares the account_simple_item layout.
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.account_simple_item, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The divider below is set both ways because holders are recycled. With 3 items, positions
        // 0 and 1 pass 2 > position and keep it, while position 2 hides it.
        val item = menuItems[position]
        val menuItemName = holder
            .view.findViewById<AppCompatTextView>(R.id.account_name)

        // If this is the last item
        // Hide divider
        holder.view.findViewById<FrameLayout>(com.zenlero.pro.R.id.divider)
            .visibility = if ((menuItems.size - 1) > position) View.VISIBLE else View.GONE

        menuItemName.text = item.name

        // The item captured at bind time, not its index, is what the listener receives.
        holder.view.findViewById<ViewGroup>(R.id.schedule_item).setOnClickListener {
            mOnAccountPickerAdapterItemListener?.onMenuClicked(item)
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    inner class MyViewHolder internal constructor(val view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Replaces the list and rebinds every visible row, since there are no per-item change
     * notifications.
     */
    fun setList(menuItems: ArrayList<AccountPickerAdapterItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }
}
