/*
 * Shows the cameras of the activity's current cloud device as a channel list and reports the
 * tapped channel's index through an optional listener. Once the view exists, camera names are read
 * in list order, paired with their positions and handed to ChooseChannelAdapter, whose click
 * callback is relayed to listener.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.ChooseChannelAdapter
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem

class AdvancedDeviceSettingsChooseCloudChannelFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsChooseCloudChannelFragment::class.qualifiedName
    /**
     * Set by the host and read only at click time, so it may be assigned any time before a tap;
     * while it is null, taps are dropped.
     */
    var listener: OnChannelSelectedListener? = null

    interface OnChannelSelectedListener {
        fun onSelected(index: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ret: View? =
            inflater.inflate(
                R.layout.advanced_device_settings_choose_cloud_channel_fragment,
                container,
                false
            )
        return ret
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no activity the list keeps neither a layout manager nor an adapter.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return

        // Only a CloudDeviceItem supplies cameras; any other device leaves the inflated list with
        // no adapter.
        if (activity.currentDev !is CloudDeviceItem) return

        val cameras = (activity.currentDev as CloudDeviceItem).cameras

        // For cameras named A and B, the adapter gets (0, A) and (1, B), so each reported index
        // points into cameras.
        val listData = ArrayList<String>()
        for (camera in cameras) {
            listData.add(camera.camera_name)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.channel_list)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Each channel is paired with its position in the camera list
        val fullListData =
            listData.mapIndexed { index, s -> Pair<Int, String>(index, s) } as ArrayList<Pair<Int, String>>
        val adapter = ChooseChannelAdapter(
            activity,
            fullListData
        )
        adapter.setOnChooseChannelClickedListener(object :
            ChooseChannelAdapter.OnChooseChannelClickedListener {
            override fun onMenuClicked(index: Int) {
                listener?.onSelected(index)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.channel_list).adapter = adapter
    }

    /**
     * Always returns false; the chosen channel leaves this fragment only through listener.
     */
    override fun onNext(): Boolean {
        return false
    }
}
