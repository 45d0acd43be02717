/*
 * Shows one row per subscription entry with the camera name, whether HD quality is supported, and
 * the cloud storage capacity in days. The rows are bound straight from menuItems by position, and
 * setList replaces that list and calls notifyDataSetChanged so every visible row rebinds.
 * onAttachedToRecyclerView keeps the RecyclerView it was attached to in mRecyclerView.
 */
package com.zenlero.cloudmanager.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.R

class SubscriptionAdapter(
    val context: Context, var menuItems: List<SubscriptionAdapterItem>
) : RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder>() {

    private var mRecyclerView: RecyclerView? = null

    inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.subscription_item, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = menuItems[position]

        val cameraName = holder.view.findViewById<TextView>(R.id.camera_name)
        val quality = holder.view.findViewById<TextView>(R.id.quality)
        val capacity = holder.view.findViewById<TextView>(R.id.capacity)
        val line = holder.view.findViewById<FrameLayout>(R.id.separator)

        cameraName.text = item.cameraName

        // The quality flag picks the shared yes or no string, so true yields the HD label, a
        // space, then the yes text.
        val hdSupport = context.getString(if (item.quality) R.string.common_buttons_yes else R.string.common_buttons_no)
        quality.text = context.getString(R.string.devices_settings_subscriptions_hd_quality_w_colon) + " " + hdSupport

        // Zero, which is also the default, hides the capacity line and clears its text; any other
        // value, such as 30, is shown as the label, a space and 30.
        if (item.capacity == 0L) {
            capacity.visibility = View.GONE
            capacity.text = ""
        } else {
            capacity.visibility = View.VISIBLE
            capacity.text = context.getString(R.string.devices_settings_subscriptions_cloud_recording_storage_capacity_days_w_colon) + " " + item.capacity
        }

        // The last item has no separator below it
        line.visibility = if (menuItems.size - 1 > position) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    /**
     * The list reference is stored as given, not copied, and the full notify means no per-item
     * animations run.
     */
    fun setList(menuItems: ArrayList<SubscriptionAdapterItem>) {
        this.menuItems = menuItems
        notifyDataSetChanged()
    }

    /**
     * capacity defaults to 0, so an item built without it shows no capacity line.
     */
    data class SubscriptionAdapterItem (
            val cameraName: String,
            val quality: Boolean,
            val capacity: Long = 0
    )
}
