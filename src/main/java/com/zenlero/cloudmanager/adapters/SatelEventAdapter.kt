/*
 * Shows SatelEvent rows with description, timestamp and an icon chosen by event class, and asks
 * for more events page by page as the user scrolls. The scroll listener added on attach calls
 * onUpdateNeeded with the current item count once the last row is visible. It then sets
 * scrollListenerDisabled, so further scrolling sends no repeat request. setList and addItems both
 * clear the flag, which re-arms the next request. The listener is removed on detach.
 */
package com.zenlero.cloudmanager.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SatelEvent
import com.zenlero.cloudmanager.R

class SatelEventAdapter(val context: Context) :
	RecyclerView.Adapter<SatelEventAdapter.MyViewHolder>() {
	inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view)

	private lateinit var mRecyclerView: RecyclerView
	private var menuItems = ArrayList<SatelEvent>()
	// Requests more items once the last item becomes visible
	private val scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			if (scrollListenerDisabled) {
				return
			}

			// Requires the RecyclerView to use a LinearLayoutManager or a subclass; any other
			// layout manager makes this cast throw.
			val linearLayoutManager = mRecyclerView.layoutManager as LinearLayoutManager
			val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()

			// With 20 items, loading proceeds only when position 19 is the last visible row.
			if (lastVisibleItemPosition != menuItems.size - 1) {
				return
			}

			// The flag is set before the callback runs, so scroll events that arrive while the
			// caller is loading return early.
			scrollListenerDisabled = true
			// The count, e.g. 20, lets the caller know how many events it already has when
			// fetching the next page.
			onUpdateNeeded.invoke(menuItems.size)
		}
	}
	/**
	 * No-op by default, so nothing loads until the caller assigns a handler.
	 */
	var onUpdateNeeded: (curItemsCount: Int) -> Unit = {  }

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		mRecyclerView = recyclerView
		mRecyclerView.addOnScrollListener(scrollListener)
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		// Removes the listener from the same view it was added to on attach.
		mRecyclerView.removeOnScrollListener(scrollListener)
		super.onDetachedFromRecyclerView(recyclerView)
	}

	override fun onCreateViewHolder(
		parent: ViewGroup, viewType: Int
	): MyViewHolder {
		val v = LayoutInflater.from(parent.context)
			.inflate(R.layout.satel_event_item, parent, false)
		return MyViewHolder(v)
	}

	override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
		val event = menuItems[position]
		val txtMessage: AppCompatTextView = holder.view.findViewById(R.id.event_msg)
		val txtDetail: AppCompatTextView = holder.view.findViewById(R.id.event_detail)
		val image: AppCompatImageView = holder.view.findViewById(R.id.event_image_state)
		val separator: FrameLayout = holder.view.findViewById(R.id.separator)
		val layout: ConstraintLayout = holder.view.findViewById(R.id.layout)

		txtMessage.text = event.description
		txtDetail.text = event.timestamp
		// Classes 0 and 1 share the bell icon; any other value sets no image at all.
		when(event.event_class) {
			0 -> image.setImageResource(R.drawable.satel_event_bell)
			1 -> image.setImageResource(R.drawable.satel_event_bell)
			2 -> image.setImageResource(R.drawable.satel_event_lock)
			3 -> image.setImageResource(R.drawable.satel_event_restricted)
			4 -> image.setImageResource(R.drawable.satel_event_key)
			5 -> image.setImageResource(R.drawable.satel_event_warning)
			6 -> image.setImageResource(R.drawable.satel_event_user)
			7 -> image.setImageResource(R.drawable.satel_event_network)
			else -> {

			}
		}
		layout.setOnClickListener{

		}

		// Only the last row hides its divider: with 3 items, only position 2 fails 2 > position.
		separator.visibility = if (menuItems.size-1 > position) View.VISIBLE else View.GONE
	}

	override fun getItemCount(): Int {
		return menuItems.size
	}

	/**
	 * True from the moment a page is requested until setList or addItems delivers data.
	 */
	var scrollListenerDisabled = false

	fun setList(menuItems: ArrayList<SatelEvent>) {
		this.menuItems = menuItems
		notifyDataSetChanged()
		scrollListenerDisabled = false
	}

	fun addItems(newItems: ArrayList<SatelEvent>) {
		// New rows go after the existing ones: 20 existing plus 10 new are inserted at positions
		// 20 to 29. addAll writes into the list object that was handed to setList.
		val indexStart = menuItems.size
		menuItems.addAll(newItems)
		notifyItemRangeInserted(indexStart, newItems.size)
		scrollListenerDisabled = false
	}
}
