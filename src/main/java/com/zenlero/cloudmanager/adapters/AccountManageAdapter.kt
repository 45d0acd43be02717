/*
 * Shows a mixed list of account menu entries and dividers in a RecyclerView, with an optional
 * price badge on each entry. Each entry's AccountManageItemType ordinal is its view type:
 * getItemViewType reports it, onCreateViewHolder picks the layout and stores it in the holder, and
 * onBindViewHolder fills only ITEM_TYPE rows. Tapping a row passes its uniqueID to the listener
 * set through setOnMenuClickedListener. setList replaces the whole list and redraws every row.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R

class AccountManageAdapter(
    val context: Context,
    var menuItems: List<AccountManageItemAbstract>,
) :
    RecyclerView.Adapter<AccountManageAdapter.MyViewHolder>() {

    /**
     * The ordinals of these constants are the view type ints that getItemViewType,
     * onCreateViewHolder and onBindViewHolder exchange.
     */
    enum class AccountManageItemType {
        ITEM_TYPE,
        DIVIDER_ITEM
    }

    /**
     * Picks how the price badge is drawn: NONE hides it, SIMPLE colors it by the sign of price,
     * and AGENT always uses the agent color.
     */
    enum class PriceType {
        SIMPLE,
        AGENT,
        NONE
    }

    open class AccountManageItemAbstract(
        val type: AccountManageItemType,
        )
    /**
     * A clickable row whose uniqueID is what the click listener receives; price is shown only when
     * priceType is not NONE.
     */
    data class AccountManageItem(
        val uniqueID: Int,
        val name: String,
        val icon: Int,
        val priceType: PriceType = PriceType.NONE,
        var price: Int = 0
    ) : AccountManageItemAbstract(AccountManageItemType.ITEM_TYPE)
    class AccountManageDividerItem: AccountManageItemAbstract(AccountManageItemType.DIVIDER_ITEM)

    private var mOnAccountManageClickedListener: OnAccountManageClickedListener? = null
    private var mRecyclerView: RecyclerView? = null

    /**
     * Being a fun interface, it can be passed as a lambda.
     */
    fun interface OnAccountManageClickedListener {
        fun onMenuClicked(uniqueID: Int)
    }

    fun setOnMenuClickedListener(onAccountManageClickedListener: OnAccountManageClickedListener) {
        this.mOnAccountManageClickedListener = onAccountManageClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Unknown view types fall back to the divider layout, so they get a holder that
        // onBindViewHolder leaves blank.
        val view: View = when (viewType) {
            AccountManageItemType.ITEM_TYPE.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.account_manage_item, parent, false)
            AccountManageItemType.DIVIDER_ITEM.ordinal -> LayoutInflater.from(parent.context).inflate(R.layout.list_divider, parent, false)
            else -> LayoutInflater.from(parent.context).inflate(R.layout.list_divider, parent, false)
        }
        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Dividers have nothing to bind, and the holder's stored type, not the list entry, decides
        // this.
        if (holder.type != AccountManageItemType.ITEM_TYPE.ordinal) {
            return
        }
        // The cast relies on getItemViewType having reported ITEM_TYPE for this position, so every
        // entry typed ITEM_TYPE must be an AccountManageItem or this throws ClassCastException.
        val item = menuItems[position] as AccountManageItem
        val menuItemText = holder
            .view.findViewById<TextView>(R.id.title)
        val menuItemIcon = holder
            .view.findViewById<ImageView>(R.id.icon)
        val layout = holder
            .view.findViewById<ConstraintLayout>(R.id.layout)
        val priceBlock = holder
            .view.findViewById<FrameLayout>(R.id.price_block)
        val priceBlockText = holder
            .view.findViewById<TextView>(R.id.price_text)

        menuItemText.text = item.name
        menuItemIcon.setImageResource(item.icon)
        // The listener is read when the row is tapped, so one set after binding still gets clicks,
        // and a null listener makes the tap do nothing.
        layout.setOnClickListener { view: View? ->
            if (mOnAccountManageClickedListener != null) {
                mOnAccountManageClickedListener!!.onMenuClicked(item.uniqueID)
            }
        }
        // Every branch sets the visibility, so a recycled holder never keeps the badge of the item
        // it showed before.
        when (item.priceType) {
            PriceType.NONE -> priceBlock.visibility = View.GONE
            PriceType.SIMPLE -> {
                // Worked example: a price of -5 picks the negative color, 0 picks the zero color
                // and 12 picks the positive color; the same color tints the badge and its text.
                val colorResource = if (item.price < 0) R.color.negative_balance_color else if (item.price > 0) R.color.positive_balance_color else R.color.zero_balance_color
                priceBlock.visibility = View.VISIBLE
                priceBlock.backgroundTintList =
                    ContextCompat.getColorStateList(context, colorResource)
                priceBlockText.setTextColor(ContextCompat.getColor(context, colorResource))
                // String concatenation keeps the sign after the symbol, so -5 shows as "$-5".
                priceBlockText.text = "$" + item.price
            }
            PriceType.AGENT -> {
                priceBlock.visibility = View.VISIBLE
                priceBlock.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.balance_agent_color)
                priceBlockText.setTextColor(ContextCompat.getColor(context, R.color.balance_agent_color))
                priceBlockText.text = "$" + item.price
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return menuItems[position].type.ordinal
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    inner class MyViewHolder internal constructor(val view: View, val type: Int) :
        RecyclerView.ViewHolder(view)

    fun setList(menuItems: List<AccountManageItemAbstract>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }
}
