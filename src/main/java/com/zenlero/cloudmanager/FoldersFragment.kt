/*
 * Shows a RecyclerView of tree items using the adapter chosen by initDevices:
 * CloudFolderListAdapter when isCloud is true, otherwise FolderListAdapter, both rooted at the
 * given TreeItem. The other public methods forward to that adapter and do nothing until
 * initDevices has run. initDevices may be called before or after the view exists.
 * onActivityCreated attaches whatever adapter is set by then, and initDevices attaches it directly
 * once the view is there.
 */
package com.zenlero.cloudmanager

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.devicetree.CloudFolderListAdapter
import com.zenlero.cloudmanager.devicetree.FolderListAdapter
import com.zenlero.cloudmanager.devicetree.FolderListAdapterAbstract
import com.zenlero.cloudmanager.devicetree.FolderListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem

class FoldersFragment : Fragment() {
    private val TAG = FoldersFragment::class.qualifiedName

    /**
     * Stays null until initDevices runs, and every forwarding call checks for that.
     */
    private var folderAdapter: FolderListAdapterAbstract? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.device_list).adapter = folderAdapter
        requireView().findViewById<RecyclerView>(R.id.device_list).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.device_list).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.device_list).adapter = folderAdapter
        super.onActivityCreated(savedInstanceState)
    }

    public fun initDevices(activity: Activity, treeItem: TreeItem, isCloud: Boolean = false) {
        folderAdapter = if (isCloud)
            CloudFolderListAdapter(activity, treeItem)
        else
            FolderListAdapter(activity, treeItem)
        // Skips attaching while view is still null, before onCreateView; onActivityCreated
        // attaches the adapter later.
        view?.findViewById<RecyclerView>(R.id.device_list)?.adapter = folderAdapter
    }

    public fun isRoot(): Boolean {
        // With no adapter yet, the fragment reports that it is at the root.
        return folderAdapter?.isRoot() ?: true
    }

    /**
     * Gives the root the adapter currently shows, or null before initDevices.
     */
    val currentItem: TreeItem? get() {
        return folderAdapter?.currentRoot
    }

    /**
     * Sets the listener on the current adapter only, so it must be set again after another
     * initDevices call.
     */
    public fun setFolderListAdapterListener(folderListAdapterListener: FolderListAdapterListener) {
        folderAdapter?.setFolderListAdapterListener(folderListAdapterListener)
    }

    public fun addItem(item: TreeItem) {
        folderAdapter?.addItem(item)
    }

    public fun removeItem(item: TreeItem) {
        folderAdapter?.removeItem(item)
    }

    public fun excludeItem(item: TreeItem) {
        folderAdapter?.excludeItem(item)
    }

    public fun refresh() {
        // Sorts the shown root before the full redraw, so added or renamed items appear in order.
        folderAdapter?.currentRoot?.sort()
        folderAdapter?.notifyDataSetChanged()
    }
}
