/*
 * Shows shared accounts as swipeable rows in a RecyclerView and passes row taps, long presses and
 * the revealed remove and edit buttons to one optional listener. onBindViewHolder reads the item
 * at a position from menuItems, fills in the name and hint, sets the dividers and button
 * visibility, and registers the swipe layout with a shared ViewBinderHelper keyed by account name.
 * setList swaps the whole list and redraws every row, while removeItem deletes one matching item
 * in place and notifies only that position. Taps have no effect until a listener is set through
 * setOnAccountClickedListener.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper

class SharedAccountAdapter(val context: Context, var menuItems: List<SharedAccountAdapterItem>) :
    RecyclerView.Adapter<SharedAccountAdapter.MyViewHolder>() {

    /**
     * Equality covers name, hint and isCloud together, which is what removeItem relies on when it
     * searches with indexOf.
     */
    data class SharedAccountAdapterItem(
        val name: String,
        var hint: String,
        var isCloud: Boolean
    )

    /**
     * Callbacks for the four row actions; each one receives the item that was captured when the
     * row was bound.
     */
    interface OnSharedAccountClickedListener {
        fun onMenuClicked(accountAdapterItem: SharedAccountAdapterItem)
        fun onRemoveClicked(accountAdapterItem: SharedAccountAdapterItem)
        fun onEditClicked(accountAdapterItem: SharedAccountAdapterItem)
        fun onLongTouch(accountAdapterItem: SharedAccountAdapterItem)
    }

    private val viewBinderHelper = ViewBinderHelper()
    /**
     * Stays null until setOnAccountClickedListener is called, and every handler uses a safe call,
     * so taps made before that are ignored.
     */
    private var mOnSharedAccountClickedListener: OnSharedAccountClickedListener? = null
    private var mRecyclerView: RecyclerView? = null

    init {
        // Set once here, before any row is bound, so every bind below uses this setting.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    fun setOnAccountClickedListener(onSharedAccountClickedListener: OnSharedAccountClickedListener) {
        mOnSharedAccountClickedListener = onSharedAccountClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.shared_account_item,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val accountService = menuItems[position]

        val swipeRevealLayout: SwipeRevealLayout =
            holder.view.findViewById(R.id.swipe_reveal_layout)

        val accountName: AppCompatTextView = holder.view.findViewById(R.id.account_name)
        val accountHint: AppCompatTextView = holder.view.findViewById(R.id.account_hint)

        val divider: FrameLayout = holder.view.findViewById(R.id.divider)
        val divider2: FrameLayout = holder.view.findViewById(R.id.divider2)
        // Example: with three items, positions 0 and 1 show both dividers and position 2, the last
        // row, hides them.
        divider.visibility = if (menuItems.size - 1 > position) View.VISIBLE else View.GONE
        divider2.visibility = divider.visibility

        accountName.text = accountService.name
        accountHint.text = accountService.hint
        // An empty hint removes its view from the layout instead of leaving a blank line.
        accountHint.visibility = if (accountService.hint.isNotEmpty()) View.VISIBLE else View.GONE

        holder.view.findViewById<ViewGroup>(R.id.item_block).setOnClickListener {
            mOnSharedAccountClickedListener?.onMenuClicked(accountService)
        }

        holder.view.findViewById<ViewGroup>(R.id.item_block).setOnLongClickListener {
            mOnSharedAccountClickedListener?.onLongTouch(accountService)
            // Returning true consumes the long press, so the plain click listener above does not
            // also fire.
            true
        }

        holder.view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            mOnSharedAccountClickedListener?.onRemoveClicked(accountService)
            swipeRevealLayout.close(true)
        }

        // The edit button is shown only for cloud accounts; other rows reveal only the remove
        // button.
        holder.view.findViewById<ImageView>(R.id.edit)
            .visibility = if (accountService.isCloud) View.VISIBLE else View.GONE

        holder.view.findViewById<ImageView>(R.id.edit).setOnClickListener {
            mOnSharedAccountClickedListener?.onEditClicked(accountService)
            swipeRevealLayout.close(true)
        }

        viewBinderHelper.apply {
            // The key is the account name, so two items with the same name share one key in the
            // helper.
            bind(swipeRevealLayout, accountService.name)
        }

        // Each direct child is asked to lay out again, so the text and visibility changes made
        // above are measured for this row, which may be recycled.
        for (i in 0 until swipeRevealLayout.childCount) {
            val child: View = swipeRevealLayout.getChildAt(i)
            child.requestLayout()
        }
    }

    override fun getItemCount() = menuItems.size

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replaces the list reference rather than copying it, then redraws every row.
     */
    fun setList(menuItems: ArrayList<SharedAccountAdapterItem>) {
        this.menuItems = menuItems
        this.notifyDataSetChanged()
    }

    fun removeItem(accountAdapterItem: SharedAccountAdapterItem) {
        // indexOf matches by data class equality; a missing item gives -1 and nothing changes.
        val idx = menuItems.indexOf(accountAdapterItem)
        if (idx >= 0) {
            (menuItems as MutableList<SharedAccountAdapterItem>).removeAt(idx)
            this.notifyItemRemoved(idx)
        }
    }
}
