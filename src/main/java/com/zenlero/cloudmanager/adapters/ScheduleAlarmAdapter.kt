/*
 * Shows a list of SchedulePreset entries as swipeable rows, each with a time range and seven day
 * markers. onBindViewHolder looks up every view on each bind, fills it from the preset and wires
 * click handlers that pass the preset to the listener given through
 * setOnScheduleAlarmClickedListener. The remove and edit handlers also close the row's swipe
 * layout. A ViewBinderHelper, set up with setOpenOnlyOne(true) when the adapter is built, is bound
 * per row under the preset's preset_id. setList swaps in a new list and redraws every row, while
 * removeItem edits the current list in place and notifies just the removed index.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SchedulePreset
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.intToTimeMinutes
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper

class ScheduleAlarmAdapter(val context: Context,
                           var menuItems: ArrayList<SchedulePreset>
) : RecyclerView.Adapter<ScheduleAlarmAdapter.MyViewHolder>() {

    private val viewBinderHelper = ViewBinderHelper()
    private var mRecyclerView: RecyclerView? = null
    private var mOnScheduleAlarmClickedListener: OnScheduleAlarmClickedListener? = null

    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Callbacks receive the SchedulePreset bound to the row, not its adapter position.
     */
    interface OnScheduleAlarmClickedListener {
        fun onMenuClicked(schedule: SchedulePreset)
        fun onRemoveClicked(schedule: SchedulePreset)
        fun onEditClicked(schedule: SchedulePreset)
    }

    fun setOnScheduleAlarmClickedListener(onScheduleAlarmClickedListener: OnScheduleAlarmClickedListener) {
        this.mOnScheduleAlarmClickedListener = onScheduleAlarmClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.schedule_alarm_item, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val schedule = menuItems[position]

        val swipeLayout = holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
        val time = holder.view.findViewById<AppCompatTextView>(R.id.time_range)
        val divider = holder.view.findViewById<FrameLayout>(com.zenlero.pro.R.id.divider)
        val divider2 = holder.view.findViewById<FrameLayout>(R.id.divider2)
        val day1 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_1)
        val day2 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_2)
        val day3 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_3)
        val day4 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_4)
        val day5 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_5)
        val day6 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_6)
        val day7 = holder.view.findViewById<AppCompatTextView>(com.zenlero.pro.R.id.day_7)

        val days = arrayOf(day1, day2, day3, day4, day5, day6, day7)

        // Both bounds are divided by 60 and truncated to Int before intToTimeMinutes formats them,
        // so a shift_start of 30600 is passed as 510; the two results are joined by an en dash.
        time.text =
                "${intToTimeMinutes((schedule.shift_start / 60).toInt())}" +
                        "\u2013" +
                        "${intToTimeMinutes((schedule.shift_end / 60).toInt())}"


        // Only the last row hides its dividers: with 3 items, positions 0 and 1 show them and
        // position 2 does not.
        divider.visibility = if (menuItems.size - 1 > position) View.VISIBLE else View.GONE
        divider2.visibility = divider.visibility

        // All seven markers are reset to disabled first because holders are recycled, and a
        // previous preset's enabled days would otherwise stay lit.
        for (i in 0 until 7) {
            days[i].isEnabled = false
        }
        // Day values are 1-based, so day 1 enables day_1 at index 0 and day 7 enables day_7; a
        // value outside 1..7 falls outside the array and throws.
        for (d in schedule.days) {
            days[d-1].isEnabled = true
        }

        val item = holder.view.findViewById<ConstraintLayout>(R.id.schedule_item)!!
        // Uses a safe call, so a tap before any listener is set does nothing.
        item.setOnClickListener { mOnScheduleAlarmClickedListener?.onMenuClicked(schedule) }

        val remove = holder.view.findViewById<ImageView>(R.id.remove)!!
        remove.setOnClickListener {
            mOnScheduleAlarmClickedListener?.onRemoveClicked(schedule)
            // The callback runs first, then the row's swipe layout is closed.
            swipeLayout.close(true)
        }

        val edit = holder.view.findViewById<ImageView>(R.id.edit)!!
        edit.setOnClickListener {
            mOnScheduleAlarmClickedListener?.onEditClicked(schedule)
            swipeLayout.close(true)
        }

        // The key is the preset_id as a string, so the helper is called with the preset's identity
        // rather than the row position.
        viewBinderHelper.bind(swipeLayout, "${schedule.preset_id}")
    }

    override fun getItemCount() = menuItems.size

    /**
     * Keeps the caller's list object itself, so removeItem later removes from that same list.
     */
    fun setList(menuItems: ArrayList<SchedulePreset>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    /**
     * indexOf finds the first element equal to schedule; a preset not in the list is ignored with
     * no notification.
     */
    fun removeItem(schedule: SchedulePreset) {
        val idx = menuItems.indexOf(schedule)
        if (idx >= 0){
            menuItems.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var swipeLayout: SwipeRevealLayout

        init {
            swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout)
        }
    }
}
