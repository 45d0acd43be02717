/*
 * Shows SatelTrouble entries as rows with a message picked from string resources by the trouble's
 * numeric id, a detail line, and a divider between rows. The list starts empty and is replaced by
 * setList. setList keeps the caller's list object as is and redraws every row, which also
 * recomputes which row is last for the divider.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SatelTrouble
import com.zenlero.cloudmanager.R

class SatelDefectAdapter(val context: Context) :
	RecyclerView.Adapter<SatelDefectAdapter.MyViewHolder>() {
	inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view)

	private lateinit var mRecyclerView: RecyclerView
	/**
	 * Empty until setList is called, so getItemCount is 0 at first.
	 */
	private var menuItems = ArrayList<SatelTrouble>()

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		mRecyclerView = recyclerView
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)
	}

	override fun onCreateViewHolder(
		parent: ViewGroup, viewType: Int
	): MyViewHolder {
		val v = LayoutInflater.from(parent.context)
			.inflate(R.layout.satel_defect_item, parent, false)
		return MyViewHolder(v)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		val trouble = menuItems[position]
		val txtMessage: AppCompatTextView = holder.view.findViewById(R.id.defect_msg)
		val txtDetail: AppCompatTextView = holder.view.findViewById(R.id.defect_detail)
		val separator: FrameLayout = holder.view.findViewById(R.id.separator)
		val layout: ConstraintLayout = holder.view.findViewById(R.id.layout)

		txtMessage.text = trouble.description
		txtDetail.text = trouble.description
		// Ids 0 through 7 each map to a fixed string resource, and any other id, e.g. 12 or -1,
		// shows the unknown-state string; this resource text replaces the message assigned from
		// description just above.
		txtMessage.setText(when(trouble.id) {
			0 -> R.string.devices_settings_external_devices_satel_troubles_0_battery_trouble
			1 -> R.string.devices_settings_external_devices_satel_troubles_1_no_battery_present
			2 -> R.string.devices_settings_external_devices_satel_troubles_2_no_ac_power
			3 -> R.string.devices_settings_external_devices_satel_troubles_3_ethm_module_error
			4 -> R.string.devices_settings_external_devices_satel_troubles_4_bad_telephone_signal
			5 -> R.string.devices_settings_external_devices_satel_troubles_5_no_telephone_signal
			6 -> R.string.devices_settings_external_devices_satel_troubles_6_trouble_monitoring_1
			7 -> R.string.devices_settings_external_devices_satel_troubles_7_trouble_monitoring_2
			else -> R.string.devices_settings_external_devices_satel_main_states_unknown
		})
		layout.setOnClickListener{

		}

		// Only the last row hides its divider: with 3 items, positions 0 and 1 pass 2 > position
		// and show it, while position 2 fails and hides it.
		separator.visibility = if (menuItems.size-1 > position) View.VISIBLE else View.GONE
	}

	override fun getItemCount(): Int {
		return menuItems.size
	}

	fun setList(menuItems: ArrayList<SatelTrouble>) {
		// The adapter stores the reference it is given, so later changes the caller makes to that
		// list show up only after another notify.
		this.menuItems = menuItems
		notifyDataSetChanged()
	}
}
