/*
 * Lists SatelOutput entries as rows with a name and a switch showing whether the output is on. The
 * row click handler does not change any state itself. It passes the output id and the opposite of
 * the switch's current state to onChecked. The switch shows a new state only when new data comes
 * back through setList.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SatelOutput
import com.zenlero.cloudmanager.R

class SatelOutputAdapter(val context: Context) :
	RecyclerView.Adapter<SatelOutputAdapter.MyViewHolder>() {
	inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view)

	private lateinit var mRecyclerView: RecyclerView
	private var menuItems = ArrayList<SatelOutput>()

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		mRecyclerView = recyclerView
	}

	override fun onCreateViewHolder(
		parent: ViewGroup, viewType: Int
	): MyViewHolder {
		val v = LayoutInflater.from(parent.context)
			.inflate(R.layout.satel_output_item, parent, false)
		return MyViewHolder(v)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		val event = menuItems[position]
		val txtMessage: AppCompatTextView = holder.view.findViewById(R.id.output_name)
		val spinner: SwitchCompat = holder.view.findViewById(R.id.output_spinner)
		val separator: FrameLayout = holder.view.findViewById(R.id.separator)
		val layout: ConstraintLayout = holder.view.findViewById(R.id.layout)

		txtMessage.text = event.outputName
		// Any nonzero state, e.g. 1 or 2, shows as on, and only 0 shows as off.
		spinner.isChecked = event.state != 0
		// Requests the opposite of the currently shown state
		layout.setOnClickListener{
			// The id is read from menuItems when the click happens, using the position captured at
			// bind time; a switch that shows on sends 0.
			onChecked.invoke(menuItems[position].outputId, if (!spinner.isChecked) 1 else 0)
		}

		// Only the last row hides its divider: with 3 outputs, position 2 fails 2 > position.
		separator.visibility = if (menuItems.size-1 > position) View.VISIBLE else View.GONE
	}

	override fun getItemCount(): Int {
		return menuItems.size
	}

	fun setList(menuItems: ArrayList<SatelOutput>) {
		this.menuItems = menuItems
		notifyDataSetChanged()
	}

	/**
	 * Ignores both arguments by default; the caller assigns it to send the requested state for an
	 * output id.
	 */
	var onChecked: (outputId: Long, state: Int) -> Unit = {_, _  ->}
}
