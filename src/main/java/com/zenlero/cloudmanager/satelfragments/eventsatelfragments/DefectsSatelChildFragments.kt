package com.zenlero.cloudmanager.satelfragments.eventsatelfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SatelDefectAdapter
import com.zenlero.cloudmanager.satelfragments.EventsSatelFragment

/**
 * The panel's current troubles, taken from the panel state the host passes.
 */
class DefectsSatelChildFragments : SatelEventsAbstractFragment() {
    private var satelDefectAdapter: SatelDefectAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.defects_satel_child_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        satelDefectAdapter = SatelDefectAdapter(requireContext())
        view.findViewById<RecyclerView>(R.id.defect_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = satelDefectAdapter
        }
        // The host keeps the latest state; updates sent before this view existed are not lost.
        (parentFragment as? EventsSatelFragment)?.let { satelConfigUpdated(it.satelConfig) }
    }

    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        satelDefectAdapter?.setList(ArrayList(satelConfig.troubles))
    }
}
