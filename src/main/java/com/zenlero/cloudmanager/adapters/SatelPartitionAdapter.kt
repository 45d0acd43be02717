/*
 * Shows SatelPartition entries as checkable rows, each with a name, an arm-state label and an
 * icon. Selection lives in checkedStates, matched to menuItems by index, so setList must run
 * before rows are bound. A row click flips one flag and reports the 0-based position through
 * onCheckedChanged, clearSelection reports -1, and getSelectedList gives the checked rows as
 * 1-based numbers.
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
import com.zenlero.cloudapi.json.SatelPartition
import com.zenlero.cloudmanager.R
import java.util.Collections

class SatelPartitionAdapter(val context: Context) :
    RecyclerView.Adapter<SatelPartitionAdapter.MyViewHolder>() {
    /**
     * Receives the toggled 0-based row position, or -1 after clearSelection; by default it does
     * nothing.
     */
    var onCheckedChanged: (Int) -> Unit = {}

    private var checkedStates: ArrayList<Boolean> = arrayListOf()
    private var menuItems: ArrayList<SatelPartition> = arrayListOf()
    private var mRecyclerView: RecyclerView? = null

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun setList(menuItems: ArrayList<SatelPartition>) {
        this.menuItems = menuItems
        /**
         * Flags are rebuilt only when the size changes, so a new list of the same length keeps the
         * old checks by position: swapping three partitions for three others leaves row 1 checked
         * if it was.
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
        // Resets each flag in place, keeping the size, then redraws all rows and passes -1 because
        // no single row caused the change.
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
            .inflate(R.layout.satel_partittion_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val menuItem = menuItems[position]
        val layout = holder.view.findViewById<ConstraintLayout>(R.id.layout)
        val partitionName = holder.view.findViewById<AppCompatTextView>(R.id.partition_name)
        val checkbox = holder.view.findViewById<AppCompatCheckBox>(R.id.partition_checkbox)
        val armedState = holder.view.findViewById<AppCompatTextView>(R.id.armed_state)
        val armedImage = holder.view.findViewById<AppCompatImageView>(R.id.partition_image_state)
        val separator = holder.view.findViewById<FrameLayout>(R.id.separator)

        partitionName.text = menuItem.partitionName
        checkbox.isChecked = checkedStates[position]
        // Mode -1 gets the unknown icon and empty text, and 0 to 4 each get a label and a lock
        // icon; any other value matches no branch and leaves the text and image as they were.
        when (menuItem.armedMode) {
            -1 -> {
                armedState.text = ""
                armedImage.setImageResource(R.drawable.satel_unknown)
            }
            0 -> {
                armedState.text = context.getString(R.string.devices_settings_external_devices_satel_states_disarmed)
                armedImage.setImageResource(R.drawable.satel_unlock_green)
            }
            1 -> {
                armedState.text = context.getString(R.string.devices_settings_external_devices_satel_states_armed_mode_1)
                armedImage.setImageResource(R.drawable.satel_lock_red)
            }
            2 -> {
                armedState.text = context.getString(R.string.devices_settings_external_devices_satel_states_armed_mode_2)
                armedImage.setImageResource(R.drawable.satel_lock_yellow)
            }
            3 -> {
                armedState.text = context.getString(R.string.devices_settings_external_devices_satel_states_armed_mode_3)
                armedImage.setImageResource(R.drawable.satel_lock_gray)
            }
            4 -> {
                armedState.text = context.getString(R.string.devices_settings_external_devices_satel_states_armed_mode_4)
                armedImage.setImageResource(R.drawable.satel_lock_blue)
            }
        }

        layout.setOnClickListener {
            // The position is the one captured at bind time; notifyItemChanged rebinds the row so
            // the checkbox follows the flag, and the listener gets the 0-based index, unlike
            // getSelectedList.
            checkedStates[position] = !checkedStates[position]
            notifyItemChanged(position)
            onCheckedChanged.invoke(position)
        }

        // Every row but the last gets a separator: with three items, positions 0 and 1 show it and
        // position 2 hides it.
        separator.visibility = if (menuItems.size - 1 > position)
            View.VISIBLE
        else
            View.GONE
    }

    override fun getItemCount(): Int = menuItems.size
}
