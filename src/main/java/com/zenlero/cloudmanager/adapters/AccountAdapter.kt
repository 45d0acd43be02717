/*
 * Shows accounts as swipe-reveal rows with a name, a balance and edit and remove buttons, and
 * reports taps through OnAccountClickedListener. Each bind reads one AccountAdapterItem and sets
 * divider visibility, balance text and colour, and the edit button's visibility. It also sets
 * click listeners that capture that item. ViewBinderHelper tracks open state by account name and
 * keeps at most one row open. The list can be replaced whole, have an item removed, or have an
 * item changed in place by name, and each change is followed by the matching notify call.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper

class AccountAdapter(
    val context: Context,
    var menuItems: List<AccountAdapterItem>
): RecyclerView.Adapter<AccountAdapter.MyViewHolder>() {

    /**
     * Fields are var so updateItemByName can change an item in place; equality compares all four
     * fields.
     */
    data class AccountAdapterItem(
        val name: String,
        var balance: Long,
        var showItem: Boolean = true,
        var showBalanceButton: Boolean = true
    )

    private var mRecyclerView: RecyclerView? = null
    private val viewBinderHelper = ViewBinderHelper()
    private var mOnAccountClickedListener: OnAccountClickedListener? = null

    init {
        // Opening one row's swipe menu closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    fun setOnAccountClickedListener(onAccountClickedListener: OnAccountClickedListener) {
        mOnAccountClickedListener = onAccountClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.account_item, parent, false)

        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val menuItem = menuItems[position]

        val swipeReveal = holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
        val accountName = holder.view.findViewById<AppCompatTextView>(R.id.account_name)
        val accountBalance = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.account_balance)
        val divider1 = holder.view.findViewById<FrameLayout>(com.zenlero.pro.R.id.divider)
        val divider2 = holder.view.findViewById<FrameLayout>(R.id.divider2)

        // True only for the last row, which hides both dividers; with 3 items, position 2 gives 2
        // <= 2.
        val flag = menuItems.size - 1 <= position

        divider1.visibility = if (flag) View.GONE else View.VISIBLE
        divider2.visibility = divider1.visibility

        accountName.text = menuItem.name

        // Balance text and color are written only when showItem is true; otherwise the text is cleared.
        if (menuItem.showItem) {
            // Divides by 100 as a Float, so 1250 shows "$12.5" and -5 shows "$-0.05" in the
            // negative colour.
            accountBalance.text = "$${menuItem.balance / 100f}"

            accountBalance.setTextColor(
                if (menuItem.balance > 0)
                    ContextCompat.getColor(context, R.color.positive_balance_color)
                else if (menuItem.balance < 0)
                    ContextCompat.getColor(context, R.color.negative_balance_color)
                else
                    ContextCompat.getColor(context, R.color.zero_balance_color)
            )
        } else {
            // The text colour is left as set by an earlier bind of this view.
            accountBalance.text = ""
        }

        // Listeners are set again on every bind so a recycled view reports its current item, not a
        // previous one.
        holder.view.findViewById<ViewGroup>(R.id.schedule_item).setOnClickListener {
            mOnAccountClickedListener?.onMenuClicked(menuItem)
        }

        holder.view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            mOnAccountClickedListener?.onRemoveClicked(menuItem)
            // The row closes with animation after the listener has run.
            swipeReveal.close(true)
        }

        holder.view.findViewById<ImageView>(R.id.edit).visibility =
            if (menuItem.showBalanceButton) View.VISIBLE else View.GONE

        holder.view.findViewById<ImageView>(R.id.edit).setOnClickListener {
            mOnAccountClickedListener?.onBalanceClicked(menuItem)
            swipeReveal.close(true)
        }

        // Open state is keyed by name, so rows with equal names share one state.
        viewBinderHelper.bind(swipeReveal, menuItem.name)

        // Asks each child of the swipe layout for a fresh layout pass after binding.
        for (i in 0 until swipeReveal.childCount) {
            val child = swipeReveal.getChildAt(i)
            child.requestLayout()
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun setList(menuItems: ArrayList<AccountAdapterItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    fun removeItem(accountAdapterItem: AccountAdapterItem) {
        // Finds the first item equal in all four fields; nothing happens when none matches.
        val index = menuItems.indexOf(accountAdapterItem)
        if (index >= 0) {
            (menuItems as MutableList).removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Changes only the first item with this name; showItem and showBalanceButton revert to true
     * unless passed.
     */
    fun updateItemByName(name: String, balance: Long, showItem: Boolean = true, showBalanceButton: Boolean = true) {
        val index = menuItems.indexOfFirst {
            it.name == name
        }

        Log.e("TAG", "index = ${index}, $name, $balance")

        if (index >= 0) {
            menuItems[index].balance = balance
            menuItems[index].showItem = showItem
            menuItems[index].showBalanceButton = showBalanceButton
            notifyItemChanged(index)
        }
    }

    /**
     * Called from the row, remove and edit clicks with the bound item.
     */
    interface OnAccountClickedListener {
        fun onMenuClicked(accountAdapterItem: AccountAdapterItem)
        fun onRemoveClicked(accountAdapterItem: AccountAdapterItem)
        fun onBalanceClicked(accountAdapterItem: AccountAdapterItem)
    }
}
