package com.zenlero.cloudmanager

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudmanager.devicetree.DevChannels
import com.zenlero.cloudmanager.devicetree.DeviceAndFolderListAdapter
import com.zenlero.cloudmanager.devicetree.DeviceAndFolderListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem

import java.util.ArrayList

class DeviceAndFolderFragment : Fragment() {
    private val TAG = FoldersFragment::class.qualifiedName
    private var folderAdapter : DeviceAndFolderListAdapter? = null
    //------------------------------------------------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * folderAdapter is still null if initDevices has not run yet. initDevices then attaches its
     * adapter itself.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        var recyclerView :RecyclerView = requireView().findViewById(R.id.device_list)
        recyclerView.setAdapter(folderAdapter)
        recyclerView = requireView().findViewById<RecyclerView>(R.id.device_list)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = folderAdapter
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Callers run this on a new fragment before its view exists; onActivityCreated then attaches
     * the adapter. Each call replaces the adapter, so the listener and exclusions must be set again.
     */
    fun initDevices(activity: Activity,  treeItem: TreeItem, selectedDevices: List<DevChannels>, filteredList : ArrayList<Int> = ArrayList<Int>())
    {
        folderAdapter = DeviceAndFolderListAdapter(activity, treeItem, selectedDevices, filteredList)
        view?.findViewById<RecyclerView>(R.id.device_list)?.setAdapter(folderAdapter)
    }

    /**
     * With no adapter yet, the fragment counts as being at the root.
     */
    fun isRoot() : Boolean
    {
        if (folderAdapter != null) return folderAdapter?.isRoot() as Boolean
        return true
    }

    fun getCurrentItem():TreeItem?
    {
        if (folderAdapter != null) return folderAdapter?.currentRoot
        return null
    }

    /**
     * Ignored when no adapter exists yet.
     */
    fun setFolderListAdapterListener(deviceAndFolderListAdapterListener: DeviceAndFolderListAdapterListener)
    {
        if (folderAdapter != null) folderAdapter!!.setFolderListAdapterListener(deviceAndFolderListAdapterListener)
    }

    fun excludeItem(item:TreeItem)
    {
        if (folderAdapter != null) folderAdapter!!.excludeItem(item)
    }

    /**
     * Clear the checkboxes and sort the current root before notifying, so the redraw shows the
     * sorted, unchecked list.
     */
    fun refresh()
    {
        if (folderAdapter != null) folderAdapter!!.clearCheckboxes()
        if (folderAdapter != null)
            if (folderAdapter!!.currentRoot != null)
                folderAdapter!!.currentRoot!!.sort()

        if (folderAdapter != null) folderAdapter!!.notifyDataSetChanged()
    }
}
