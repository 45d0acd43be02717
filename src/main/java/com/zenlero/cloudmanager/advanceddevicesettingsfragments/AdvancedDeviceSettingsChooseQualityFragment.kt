/*
 * Offers a fixed choice between HD and SUB stream quality and reports the tapped QualityType
 * through an optional listener. When the view is created, each QualityType is paired with its
 * label from string resources. The list then goes to ChooseQualityAdapter, whose click callback is
 * relayed to listener; taps that arrive while listener is null are dropped.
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
import com.zenlero.cloudmanager.adapters.ChooseQualityAdapter

class AdvancedDeviceSettingsChooseQualityFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsChooseQualityFragment::class.qualifiedName
    var listener: OnQualitySelectedListener? = null

    interface OnQualitySelectedListener {
        fun onSelected(quality: ChooseQualityAdapter.QualityType)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ret: View? =
            inflater.inflate(
                R.layout.advanced_device_settings_choose_quality_fragment,
                container,
                false
            )
        return ret
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns before any setup when the fragment has no activity, leaving the list without a
        // layout manager or adapter.
        val activity = activity as AdvancedDeviceSettingsActivity? ?: return

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.quality_list)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // List order is display order, HD first and then SUB. Labels are fetched with getString
        // each time the view is created.
        val fullListData = arrayListOf(
            ChooseQualityAdapter.QualityItem(
                ChooseQualityAdapter.QualityType.HD,
                getString(R.string.devices_settings_subscriptions_hd_quality)
            ),
            ChooseQualityAdapter.QualityItem(
                ChooseQualityAdapter.QualityType.SUB,
                getString(R.string.devices_settings_subscriptions_sub_quality)
            )
        )
        val adapter = ChooseQualityAdapter(
            activity,
            fullListData
        )
        adapter.setOnChooseQualityClickedListener(object :
            ChooseQualityAdapter.OnChooseQualityClickedListener {
            override fun onMenuClicked(quality: ChooseQualityAdapter.QualityType) {
                // Forwards the enum value rather than a position, so the host does not depend on
                // the order of the list.
                listener?.onSelected(quality)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.quality_list).adapter = adapter
    }

    /**
     * Always returns false; the chosen quality leaves this fragment only through listener.
     */
    override fun onNext(): Boolean {
        return false
    }
}
