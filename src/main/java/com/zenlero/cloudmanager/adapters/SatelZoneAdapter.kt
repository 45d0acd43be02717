/*
 * Shows SatelZone entries as checkable rows with a name and a state icon. A flag list kept
 * parallel to menuItems holds the selection. setList sizes that list, row clicks toggle one flag
 * and notify onCheckedChanged, and getSelectedList turns the flags into 1-based zone numbers.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SatelZone
import com.zenlero.cloudmanager.R
import java.util.Collections

class SatelZoneAdapter(val context: Context) :
    RecyclerView.Adapter<SatelZoneAdapter.MyViewHolder>() {
    /**
     * Called with the 0-based index of a toggled row, or with -1 when clearSelection unchecks
     * everything.
     */
    var onCheckedChanged: (Int) -> Unit = {}

    private var checkedStates: ArrayList<Boolean> = arrayListOf()
    private var menuItems: ArrayList<SatelZone> = arrayListOf()
    private var mRecyclerView: RecyclerView? = null

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun setList(menuItems: ArrayList<SatelZone>) {
        this.menuItems = menuItems
        /**
         * A list of equal length keeps the earlier checks index by index; only a size change
         * resets every flag to false.
         */
        if (menuItems.size != checkedStates.size) {
            checkedStates.clear()
            menuItems.forEach { _ ->
                checkedStates.add(false)
            }
        }

        notifyDataSetChanged()
    }

    fun clearSelection() {
        // The size stays the same, so indexes still line up with menuItems after the reset.
        Collections.fill(checkedStates, false)
        notifyDataSetChanged()
        onCheckedChanged.invoke(-1)
    }

    // Checked items as 1-based numbers
    fun getSelectedList() = checkedStates.mapIndexed { idx, isChecked -> if (isChecked) idx + 1 else -1 }.filter { it != -1 }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.satel_zone_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val menuItem = menuItems[position]
        val layout = holder.view.findViewById<ConstraintLayout>(R.id.layout)
        val zoneName = holder.view.findViewById<AppCompatTextView>(R.id.zone_name)
        val checkbox = holder.view.findViewById<AppCompatCheckBox>(R.id.zone_checkbox)
        val zoneImage = holder.view.findViewById<AppCompatImageView>(R.id.zone_image_state)
        val separator = holder.view.findViewById<FrameLayout>(R.id.separator)

        zoneName.text = menuItem.zoneName
        checkbox.isChecked = checkedStates[position]
        // States 0 to 10 each pick their own icon; a state outside that range matches no branch
        // and leaves the image from the last bind.
        when (menuItem.state) {
            0 -> zoneImage.setImageResource(R.drawable.satel_zone_ok)
            1 -> zoneImage.setImageResource(R.drawable.satel_zone_violated)
            2 -> zoneImage.setImageResource(R.drawable.satel_zone_tamper)
            3 -> zoneImage.setImageResource(R.drawable.satel_zone_alarm)
            4 -> zoneImage.setImageResource(R.drawable.satel_zone_tamper_alarm)
            5 -> zoneImage.setImageResource(R.drawable.satel_zone_alarm_mem)
            6 -> zoneImage.setImageResource(R.drawable.satel_zone_tamper_alarm_mem)
            7 -> zoneImage.setImageResource(R.drawable.satel_zone_inhibited)
            8 -> zoneImage.setImageResource(R.drawable.satel_zone_no_violation)
            9 -> zoneImage.setImageResource(R.drawable.satel_zone_long_violation)
            10 -> zoneImage.setImageResource(R.drawable.satel_zone_isolated)
       }

        layout.setOnClickListener {
            // Toggles the flag for the position captured at bind time, then rebinds that row so
            // the checkbox redraws before the listener runs.
            checkedStates[position] = !checkedStates[position]
            notifyItemChanged(position)
            onCheckedChanged.invoke(position)
        }

        // Hides the separator only on the last row, e.g. position 4 of five items.
        separator.visibility = if (menuItems.size - 1 > position)
            View.VISIBLE
        else
            View.GONE
    }

    override fun getItemCount(): Int = menuItems.size
}
