/*
 * Shows a list of timer schedules in a RecyclerView, where each row is a swipe-reveal layout
 * holding edit and remove actions and an on/off switch. onBindViewHolder fills each row from a
 * Timer: the repeat-day mask, the JSON action value and the time with its optional remark. It then
 * routes row, switch, edit and remove taps to an optional listener. The adapter never changes a
 * timer on a tap. Callers push results back through setList, updateItem or removeItem, which
 * trigger the matching RecyclerView notifications.
 */
package com.zenlero.cloudmanager.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.isPointInView
import com.zenlero.cloudmanager.views.SwipeRevealLayout
import com.zenlero.cloudmanager.views.ViewBinderHelper
import com.tuya.smart.sdk.bean.Timer

class TuyaScheduleAdapter(val context: Context, var menuItems: ArrayList<Timer>) :
    RecyclerView.Adapter<TuyaScheduleAdapter.MyViewHolder>() {


    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var swipeLayout: SwipeRevealLayout = itemView.findViewById<View>(R.id.swipe_reveal_layout) as SwipeRevealLayout
    }
    
    
    /**
     * Configured in init to allow a single open row, and bound per row keyed by timerId.
     */
    private val viewBinderHelper = ViewBinderHelper()
    /**
     * Optional; while unset, every tap handler in onBindViewHolder does nothing beyond closing the
     * swipe layout.
     */
    private var mOnTuyaScheduleAlarmClickedListener: OnTuyaScheduleAlarmClickedListener? = null
    private var mRecyclerView: RecyclerView? = null
    
    
    /**
     * Each callback gets the bound Timer. onStatusUpdateClicked also gets the requested state,
     * which is the inverse of the switch's current check.
     */
    interface OnTuyaScheduleAlarmClickedListener {
        fun onMenuClicked(schedule: Timer)
        fun onRemoveClicked(schedule: Timer)
        fun onEditClicked(schedule: Timer)
        fun onStatusUpdateClicked(schedule: Timer, status: Boolean)
    }
    
    
    fun setOnScheduleAlarmClickedListener(onTuyaScheduleAlarmClickedListener: OnTuyaScheduleAlarmClickedListener) {
        mOnTuyaScheduleAlarmClickedListener = onTuyaScheduleAlarmClickedListener
    }
    
    
    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }
    
    
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        mRecyclerView = recyclerView
    }
    
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // inflate the item Layout

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.tuya_schedule_item, parent, false)

        return MyViewHolder(v)
    }
    
    
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Assumes menuItems still matches the size reported to the RecyclerView; setList and
        // removeItem keep them in step by notifying.
        val model = menuItems[position]

        val swipeRevealLayout = holder.view.findViewById<SwipeRevealLayout>(R.id.swipe_reveal_layout)
        val timeTV = holder.view.findViewById<AppCompatTextView>(R.id.time_text)
        val repeatTV = holder.view.findViewById<AppCompatTextView>(R.id.repeat_text)
        val actionTV = holder.view.findViewById<AppCompatTextView>(R.id.action_text)
        val switcher = holder.view.findViewById<SwitchCompat>(R.id.task_switcher)
        val switcherBlock = holder.view.findViewById<FrameLayout>(R.id.task_switcher_block)
        // Disabled timers (isOpen false) use the dimmed color variants for all three texts.
        val colorText1 = ContextCompat.getColor(context, if (model.isOpen) R.color.general_text_color_2 else R.color.general_text_color_2_disabled)
        val colorText2 = ContextCompat.getColor(context, if (model.isOpen) R.color.general_text_color_1 else R.color.general_text_color_1_disabled)

        timeTV.setTextColor(colorText1)
        repeatTV.setTextColor(colorText2)
        actionTV.setTextColor(colorText2)

        val divider1 = holder.view.findViewById<FrameLayout>(com.zenlero.pro.R.id.divider)
        val divider2 = holder.view.findViewById<FrameLayout>(R.id.divider2)
        var actionText: String = ""

        // loops is read as a 7-character day mask. All zeros shows the "No" label; any other mask
        // is turned into day names by buildDaysString.
        repeatTV?.text = "${context.getString(R.string.devices_settings_relay_settings_relay_schedule_repeat_schedule)}: ${if(model.loops == "0000000") context.getString(R.string.common_buttons_no) else buildDaysString(model.loops)}"

        /*
        * Parsing the value of the timer to get the desired action state
        * */
        val valueString = model.value
        // value is a JSON object and only its first entry's value is checked. For example,
        // {"1":true} or {"1":"open"} gives the turn-on label, and {"1":false} gives turn-off. An
        // empty object makes first() throw.
        val value = Gson().fromJson<HashMap<String, Any>>(valueString, object : TypeToken<HashMap<String, Any>>() {}.type)
        if (value.values.first() == true) {
            actionText = context.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
        } else if (value.values.first() == "open") {
            actionText = context.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_on)
        } else {
            actionText = context.getString(R.string.devices_settings_relay_settings_relay_schedule_action_turn_off)
        }
        actionTV?.text = "${context.getString(R.string.devices_settings_relay_settings_relay_schedule_action)}: $actionText"

        val time = model.time
        val remark = model.remark

        // Gives "08:30: Morning" when the remark is non-empty, and plain "08:30" otherwise.
        timeTV.text = "$time${if (remark.isNotEmpty()) ": ${model.remark}" else ""}"

        // Hides both dividers on the last row only. For example, with 3 items position 2 gets GONE
        // and positions 0 and 1 stay VISIBLE.
        divider1.visibility = if(menuItems.size - 1 <= position) View.GONE else View.VISIBLE
        divider2.visibility = divider1.visibility

        // Reset on every bind because holders are recycled and would otherwise keep a previous
        // timer's state.
        switcher.isChecked = model.isOpen

        // HOLDER CLICK LISTENERS HOLDER CLICK LISTENERS

        holder.view.findViewById<ConstraintLayout>(R.id.schedule_item)
            ?.setOnTouchListener { v, event ->
                val swipeOrigin = intArrayOf(0, 0)
                // The row's screen origin plus the event's local offset gives screen coordinates,
                // which isPointInView is given to test against the switch block.
                v.getLocationOnScreen(swipeOrigin)

                val touchX = swipeOrigin[0] + event.x.toInt()
                val touchY = event.y.toInt() + swipeOrigin[1]

                // Touches inside the switch block are forwarded to it so its click listener can
                // fire. Returning true consumes them so they do not start a swipe. Touches
                // elsewhere return false and go on to normal handling.
                if (switcherBlock.isPointInView(touchX, touchY)) {
                    switcherBlock.onTouchEvent(event)
                    true // Consume touch here, prevent swiping
                } else {
                    false
                }
            }

        switcherBlock.setOnClickListener {
            // The switch is not toggled here. It only changes after the caller updates the Timer
            // and calls updateItem, which rebinds the row.
            mOnTuyaScheduleAlarmClickedListener?.onStatusUpdateClicked(model, !switcher.isChecked)
        }

        holder.view.findViewById<ConstraintLayout>(R.id.schedule_item)
            .setOnClickListener {
                mOnTuyaScheduleAlarmClickedListener?.onMenuClicked(model)
            }

        holder.view.findViewById<ImageView>(R.id.remove)
            .setOnClickListener {
                mOnTuyaScheduleAlarmClickedListener?.onRemoveClicked(model)
                // Closes the revealed menu after reporting, so a recycled or rebound row does not
                // stay open.
                swipeRevealLayout.close(true)
            }

        holder.view.findViewById<ImageView>(R.id.edit)
            .setOnClickListener {
                // Same order as remove: notify the listener first, then close the swipe layout.
                mOnTuyaScheduleAlarmClickedListener?.onEditClicked(model)
                swipeRevealLayout.close(true)
            }

        // Keyed by timerId, so swipe state is tracked per timer rather than per recycled view.
        viewBinderHelper.bind(swipeRevealLayout, model.timerId)
    }
    
    
    override fun getItemCount(): Int {
        return menuItems.size
    }
    
    
    fun setList(menuItems: ArrayList<Timer>) {
        // Replaces the list reference rather than copying it, so later changes to the caller's
        // list show through this adapter.
        this.menuItems = menuItems

        notifyDataSetChanged()
    }
    
    
    fun updateItem(schedule: Timer) {
        // Matches by timerId, so a new Timer instance with the same id replaces the old one. An
        // unknown id is ignored.
        val index = menuItems.indexOfFirst { it.timerId == schedule.timerId }

        if (index >= 0) {
            menuItems[index] = schedule

            notifyItemChanged(index)
        }
    }
    
    
    fun removeItem(schedule: Timer) {
        // Unlike updateItem, this uses list equality via indexOf, not timerId. A Timer that is not
        // found leaves the list and the view unchanged.
        val position: Int = menuItems.indexOf(schedule)

        if (position >= 0) {
            menuItems.removeAt(position)

            notifyItemRemoved(position)
        }
    }

    /**
     * The mask is indexed with Sunday at 0 and Monday to Saturday at 1 to 6, but the days are
     * output Monday first. For example, "0100011" gives Mon, Fri, Sat and a mask shorter than 7
     * characters throws.
     */
    fun buildDaysString(loopMask: String): String {

        // Monday first, Sunday last
        val days = arrayOf(
            1, 2, 3, 4, 5, 6, 0
        )

        var result = ""

        for (dayIndex in 0 until 7) {

            val dayToEval = days[dayIndex]

            // A comma separator is added only once something has already been written, so there is
            // no leading comma. Days marked '0' contribute nothing.
            result += "${
                when (loopMask[dayToEval] == '0') {
                    true -> ""
                    else -> {
                        "${if (result.isNotEmpty()) ", " else ""}${
                            when (dayToEval) {
                                0 -> context.getString(R.string.gui_elements_calendar_days_sunday_short)
                                1 -> context.getString(R.string.gui_elements_calendar_days_monday_short)
                                2 -> context.getString(R.string.gui_elements_calendar_days_tuesday_short)
                                3 -> context.getString(R.string.gui_elements_calendar_days_wednesday_short)
                                4 -> context.getString(R.string.gui_elements_calendar_days_thursday_short)
                                5 -> context.getString(R.string.gui_elements_calendar_days_friday_short)
                                6 -> context.getString(R.string.gui_elements_calendar_days_saturday_short)
                                else -> {
                                    ""
                                }
                            }
                        }"
                    }
                }
            }"
        }

        return result
    }
}
