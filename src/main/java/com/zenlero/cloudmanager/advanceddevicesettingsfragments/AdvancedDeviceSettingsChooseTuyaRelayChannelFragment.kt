/*
 * Lists relay switchers supplied by the host and reports the tapped entry's index through an
 * optional listener. This screen builds no data itself. The host must fill switchers before the
 * view is created, because onViewCreated hands that list straight to ChooseChannelAdapter.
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

class AdvancedDeviceSettingsChooseTuyaRelayChannelFragment : AdvancedDeviceSettingsFragmentAbstract() {
    var listener: OnChannelSelectedListener? = null
    private val TAG = AdvancedDeviceSettingsChooseTuyaRelayChannelFragment::class.qualifiedName
    /**
     * Defaults to empty, which shows no rows. Reassigning it after onViewCreated does not reach
     * the adapter, which keeps the list object it was given.
     */
    var switchers: List<Pair<Int, String>> = ArrayList()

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
                R.layout.advanced_device_settings_choose_tuya_relay_channel_fragment,
                container,
                false
            )
        return ret
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns with no adapter set when the fragment has no activity.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.channel_list)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val adapter = ChooseChannelAdapter(
            activity,
            switchers
        )
        adapter.setOnChooseChannelClickedListener(object : ChooseChannelAdapter.OnChooseChannelClickedListener {
            override fun onMenuClicked(index: Int) {
                // The adapter's index is passed on unchanged; a null listener drops the tap.
                listener?.onSelected(index)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.channel_list).adapter = adapter
    }

    override fun onNext(): Boolean {
        return false
    }
}
