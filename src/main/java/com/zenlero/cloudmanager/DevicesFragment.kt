/*
 * Shows the device tree as a RecyclerView list inside a MainActivity, with pull-to-refresh that
 * asks the activity to reload the directory. The activity calls initDevices with a tree node. That
 * builds a new DeviceListAdapter on the UI thread, attaches it if the view exists, ends the
 * refresh spinner and, on first run, opens a lone device automatically. A listener passed to
 * setDeviceListAdapterListener is kept so it can be attached to adapters created later. isRoot,
 * currentItem and refresh go through the current adapter and fall back to defaults while there is
 * none.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenlero.cloudmanager.devicetree.DeviceListAdapter
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings

class DevicesFragment : Fragment() {

    private val TAG = DevicesFragment::class.qualifiedName
    var devAdapter: DeviceListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_main, container, false)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // devAdapter is still null here if initDevices has not run yet; initDevices attaches it
        // once it is created.
        requireView().findViewById<RecyclerView>(R.id.device_list).setAdapter(devAdapter)
        val rv = requireView().findViewById<View>(R.id.device_list) as RecyclerView
        rv.setHasFixedSize(false)

        val llm = LinearLayoutManager(activity)
        rv.layoutManager = llm
        rv.adapter = devAdapter

        // The host must be a MainActivity, or this cast throws; pull-to-refresh calls its
        // updateDir.
        val r = activity as MainActivity
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            r.updateDir()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeResources(
            R.color.drawable_default_color,
            R.color.drawable_default_color,
            R.color.drawable_default_color,
            R.color.drawable_default_color
        )
        super.onActivityCreated(savedInstanceState)
    }

    fun initDevices(activity: MainActivity, treeItem: TreeItem) {
        activity.runOnUiThread {
            // Each call replaces the old adapter with a new one, so the stored listener is
            // attached again every time.
            devAdapter = DeviceListAdapter(activity, treeItem)
            if (deviceListAdapterListener != null) devAdapter!!.setDeviceListAdapterListener(
                deviceListAdapterListener!!
            )

            // The view may not exist yet when this runs; the adapter is then kept and attached in
            // onActivityCreated.
            if (view?.findViewById<View>(R.id.device_list) != null) {
                requireView().findViewById<RecyclerView>(R.id.device_list).adapter = devAdapter

                requireView().findViewById<RecyclerView>(R.id.device_list).setOnKeyListener { _, _, event ->

                    if (event != null) {
                        Log.e(TAG, "initDevices dpad " + event.keyCode)

                        val keyCode = event.keyCode
                        when {
                            keyCode == 22 -> { //right arrow key
                            }
                        }
                    }
                    // Returning false lets every key event pass on to the default handling.
                    false
                }
            }
            stopRefresh()
            deviceAutoStartFeature(activity, treeItem)
        }
    }

    fun isRoot(): Boolean {
        // With no adapter, the fragment counts as being at the root.
        return if(devAdapter != null) devAdapter!!.isRoot else true
    }

    val currentItem: TreeItem? get() {
        return if(devAdapter != null) devAdapter!!.currentRoot else null
    }

    private var deviceListAdapterListener: DeviceListAdapterListener? = null
    fun setDeviceListAdapterListener(deviceListAdapterListener: DeviceListAdapterListener) {
        this.deviceListAdapterListener = deviceListAdapterListener
        if (devAdapter != null) devAdapter!!.setDeviceListAdapterListener(deviceListAdapterListener)
    }

    fun refresh() {
        // The current node's children are sorted again before the list is redrawn.
        if (devAdapter != null && devAdapter!!.currentRoot != null)
            devAdapter!!.currentRoot!!.sort()

        if (devAdapter != null) devAdapter!!.notifyDataSetChanged()
    }

    fun cleanList() {
        if (view?.findViewById<View>(R.id.device_list) != null) requireView().findViewById<RecyclerView>(R.id.device_list).adapter =
            null
    }

    fun stopRefresh() {
        if (view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout) != null)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
    }

    private fun deviceAutoStartFeature(activity: MainActivity, curItem: TreeItem) {

        val sets = AppSettings.getInstance(activity)
        // Example: on first run, a node whose only child is a device opens that device at once; a
        // lone folder or a node with two children opens nothing.
        if (sets.firstRun && curItem.children.size == 1 && curItem.children[0] !is FolderItem) {

            activity.forceTapOnItem(curItem.children[0] as TreeItem)
        }

        // firstRun is cleared after the first tree loads, whether or not anything was opened, so
        // auto-open happens at most once.
        if(sets.firstRun)
            sets.firstRun = false
    }

}
