/*
 * Shows Tuya do-not-disturb schedules as swipeable RecyclerView rows, each with a time range,
 * seven day markers and remove and edit actions. Binding reads menuItems by position. Clicks on
 * the row body, remove and edit are passed to the listener set through
 * setOnScheduleAlarmClickedListener, and remove and edit also close the row's swipe layout. Each
 * row's swipe layout is registered with viewBinderHelper under the schedule id. setList replaces
 * the whole list, while removeItem drops one schedule and notifies only its position.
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
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO

class TuyaDNDScheduleAdapter(context: Context, var menuItems: ArrayList<DeviceAlarmNotDisturbVO>) :
    RecyclerView.Adapter<TuyaDNDScheduleAdapter.MyViewHolder>() {

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var swipeLayout = itemView.findViewById(R.id.swipe_reveal_layout) as SwipeRevealLayout
    }

    interface OnTuyaScheduleDNDClickedListener {
        fun onMenuClicked(schedule: DeviceAlarmNotDisturbVO)
        fun onRemoveClicked(schedule: DeviceAlarmNotDisturbVO)
        fun onEditClicked(schedule: DeviceAlarmNotDisturbVO)
    }

    val context = context
    private var mOnTuyaScheduleDNDClickedListener: OnTuyaScheduleDNDClickedListener? = null
    private val viewBinderHelper = ViewBinderHelper()
    private var mRecyclerView: RecyclerView? = null

    init {
        // Configured in init, so the option is in place before the first bind registers a row with
        // the helper.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    fun setOnScheduleAlarmClickedListener(onTuyaScheduleDNDClickedListener: OnTuyaScheduleDNDClickedListener) {
        this.mOnTuyaScheduleDNDClickedListener = onTuyaScheduleDNDClickedListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.schedule_alarm_item, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val vo = menuItems[position]
        val swipeRevealLayout = holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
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

        // Renders as start, an en dash, then end, for example "22:00–07:00" when the bean holds
        // those two strings.
        val interval = "${vo.startTime}" + "\u2013" + "${vo.endTime}"
        time.text = interval
        // Every row but the last shows its dividers. With 3 schedules, position 2 gives 2 > 2,
        // which is false, so the dividers are GONE.
        divider.visibility = if (menuItems.size - 1 > position) View.VISIBLE else View.GONE
        divider2.visibility = divider.visibility

        // Clears all seven markers first, so a reused row keeps none of the previous schedule's
        // days.
        for (i in 0 until 7) {
            days[i].isEnabled = false
        }

        // The first character of loops belongs to the last day view
        for ((i, c) in vo.loops.substring(1).withIndex()) {
            // Characters after the first fill days[0] onward; a '1' enables a marker, and any
            // other character leaves it disabled.
            days[i].isEnabled = c == '1'
        }
        // Example: loops "1000001" enables days[5] from its last character and days[6] from its
        // first.
        days[6].isEnabled = vo.loops[0] == '1'

        val item = holder.view.findViewById<ConstraintLayout>(R.id.schedule_item)
        item.setOnClickListener {
            mOnTuyaScheduleDNDClickedListener?.onMenuClicked(vo)
        }

        val remove = holder.view.findViewById<ImageView>(R.id.remove)
        remove.setOnClickListener {
            mOnTuyaScheduleDNDClickedListener?.onRemoveClicked(vo)
            swipeRevealLayout.close(true)
        }
        val edit = holder.view.findViewById<ImageView>(R.id.edit)
        edit.setOnClickListener {
            mOnTuyaScheduleDNDClickedListener?.onEditClicked(vo)
            swipeRevealLayout.close(true)
        }

        // The key is the schedule id, not the position, so removeItem shifting rows does not
        // change a schedule's key.
        viewBinderHelper.bind(swipeRevealLayout, vo.id.toString())
    }

    override fun getItemCount() = menuItems.size

    fun setList(menuItems: ArrayList<DeviceAlarmNotDisturbVO>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    fun removeItem(schedule: DeviceAlarmNotDisturbVO) {
        // indexOf compares with equals, so the first matching schedule is removed; a schedule not
        // in the list leaves it untouched.
        val index = menuItems.indexOf(schedule)
        if (index >= 0) {
            menuItems.removeAt(index)
            // Only the removed position is notified, unlike setList, which refreshes the whole
            // list.
            notifyItemRemoved(index)
        }
    }
}
