/*
 * Shows email strings as a list of radio buttons with one row checked, and lets the caller read
 * which email is checked. A row tap stores that row's position in selectedIndex and rebinds every
 * row, so the checked state always comes from that one index. setList replaces the strings and
 * moves the check back to the first row.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.views.ViewBinderHelper

class RecoveryAccountPickAdapter(val context: Context, var menuItems: List<String>) :
	RecyclerView.Adapter<RecoveryAccountPickAdapter.MyViewHolder>() {
	inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view)

	private lateinit var mRecyclerView: RecyclerView
	/**
	 * Position of the checked row in menuItems; it starts at 0, so the first email is checked
	 * before any tap.
	 */
	private var selectedIndex: Int = 0

	private val viewBinderHelper = ViewBinderHelper(

	).apply {
		setOpenOnlyOne(true)
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		mRecyclerView = recyclerView
	}

	override fun onCreateViewHolder(
		parent: ViewGroup, viewType: Int
	): MyViewHolder {
		val v = LayoutInflater.from(parent.context)
			.inflate(R.layout.pin_code_choose_account_item, parent, false)
		return MyViewHolder(v)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		val email = menuItems[position]
		val textView: AppCompatRadioButton = holder.view.findViewById(R.id.item)
		// The checked state is recomputed from selectedIndex on every bind, so a recycled view
		// never keeps the checked state of the row it showed before.
		textView.isChecked = selectedIndex == position
		textView.text = email
		holder.view.setOnClickListener{
			selectedIndex = position
			// A full refresh is needed so the previously checked row is rebound and unchecked.
			notifyDataSetChanged()
		}
	}

	override fun getItemCount(): Int {
		return menuItems.size
	}

	fun setList(menuItems: List<String>) {
		this.menuItems = menuItems
		// The old index could point past the end of a shorter new list.
		selectedIndex = 0
		notifyDataSetChanged()
	}

	fun getSelectedEmail(): String {
		// An empty list yields "" instead of throwing, e.g. index 0 on zero items.
		return menuItems.getOrElse(selectedIndex) {""}
	}
}
